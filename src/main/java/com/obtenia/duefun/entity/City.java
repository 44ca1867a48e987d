package com.obtenia.duefun.entity;

/**
 * 城市（id 即服务端的 areaId）
 */
public class City {
	private int id;
	private String catelog;
	private String name;

	public City(int id, String catelog, String name) {
		this.id = id;
		this.catelog = catelog;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getCatelog() {
		return catelog;
	}

	public String getName() {
		return name;
	}
}
