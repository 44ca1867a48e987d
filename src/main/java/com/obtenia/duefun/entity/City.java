package com.obtenia.duefun.entity;

/**
 * 城市（id 即服务端的 areaId）
 */
public class City {
	private int id;
	private String catalog;
	private String name;

	public City(int id, String catalog, String name) {
		this.id = id;
		this.catalog = catalog;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getName() {
		return name;
	}
}
