package com.obtenia.duefun.entity;

/**
 * 密保问题
 */
public class Question {
	private int id;
	private String text;

	public Question(int id, String text) {
		this.id = id;
		this.text = text;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
