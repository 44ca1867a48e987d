/*
 * Hotel model built from one server JSON object. The constructor copies the summary fields, then
 * addDetail fills the detail fields and the image and manager lists. Every value falls back to an
 * empty string or 0 when its key is missing. The source JSON is kept, and toString returns its
 * text.
 */
package com.obtenia.duefun.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Hotel {
	public String id;
	public String name;
	public String thumb;
	public double star;
	public String address;
	public double distance;
	public double longitude;
	public double latitude;
	public String phone;
	public double price;
	public int hasManager;
	public int hasTuan;
	public int sysRank;
	
	public int isFavorite;
	public int visits;
	public double serviceRank;
	public double environmentRank;
	public int likes;
	public int dislikes;
	public List<HotelImage> images;
	public String desc;
	public int hasWifi;
	public int hasPark;
	public int hasFood;
	public String remark;
	public List<HotelManager> managers;
	
	/**
	 * Original JSON object, kept so toString can serialize the hotel back to the same text.
	 */
	public JSONObject json;
	
	public Hotel(JSONObject item) {
		this.json = item;
		this.id = item.optString("id", "");
		this.name = item.optString("name", "");
		this.thumb = item.optString("thumb", "");
		this.star = item.optDouble("star", 0);
		this.address = item.optString("address", "");
		this.distance = item.optDouble("distance", 0);
		this.longitude = item.optDouble("longitude", 0);
		this.latitude = item.optDouble("latitude", 0);
		this.phone = item.optString("phone", "");
		this.price = item.optDouble("price", 0);
		this.hasManager = item.optInt("hasManager", 0);
		this.hasTuan =item.optInt("hasTuan", 0);
		this.sysRank = item.optInt("sysRank", 0);
		addDetail(item);
	}
	@Override
	public String toString() {
		return json.toString();
	}
	
	
	/**
	 * Absent keys fall back to 0 or "", and a missing images or managers array leaves that list
	 * empty rather than null, so callers can iterate without checks.
	 */
	private void addDetail(JSONObject item) {
		isFavorite = item.optInt("isFavorite", 0);
		visits = item.optInt("visits", 0);
		serviceRank = item.optDouble("serviceRank", 0);
		environmentRank = item.optDouble("environmentRank", 0);
		likes = item.optInt("likes", 0);
		dislikes = item.optInt("dislikes", 0);
		isFavorite = item.optInt("isFavorite", 0);
		JSONArray jsonArray = item.optJSONArray("images");
		this.images = new ArrayList<HotelImage>();
		// The null check sits in the loop condition, so a missing array skips the loop. An element
		// that is not an object is logged and skipped, so the list can end up shorter than the
		// array.
		for (int i = 0; jsonArray!=null && i < jsonArray.length(); i++) {
			try {
				JSONObject t = jsonArray.getJSONObject(i);
				images.add(new HotelImage(t.optString("thumb", ""), t.optString("original", "")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		desc = item.optString("desc", "");
		hasWifi = item.optInt("hasWifi", 0);
		hasPark = item.optInt("hasPark", 0);
		hasFood = item.optInt("hasFood", 0);
		remark = item.optString("remark", "");
		jsonArray = item.optJSONArray("managers");
		managers = new ArrayList<HotelManager>();
		for (int i = 0; jsonArray!=null && i < jsonArray.length(); i++) {
			try {
				JSONObject t = jsonArray.getJSONObject(i);
				// Manager id defaults to 0, and name and sign default to empty strings when
				// missing.
				managers.add(new HotelManager(t.optLong("id", 0), t.optString("name", ""), t.optString("sign", "")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Thumbnail and full-size image strings for one hotel photo, empty when absent.
	 */
	public static class HotelImage {
		public String thumb;
		public String original;
		public HotelImage(String thumb, String original) {
			this.thumb = thumb;
			this.original = original;
		}
	}
	public static class HotelManager {
		public long id;
		public String name;
		public String sign;
		public HotelManager(long id, String name, String sign) {
			this.id = id;
			this.name = name;
			this.sign = sign;
		}
	} 

}
