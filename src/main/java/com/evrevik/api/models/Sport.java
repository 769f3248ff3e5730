/*
 * Models a sport read from the server's JSON, plus the static Live entry built through the private
 * constructor, and carries it between components as a Parcelable. The events count is not read
 * from JSON. It starts at 0, can be changed later through setEventsCount, and travels in the
 * parcel with the id and name.
 */
package com.evrevik.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Sport implements Parcelable{

	/**
	 * The Live pseudo-sport; the server reads its id 0 as "live events".
	 */
	public static Sport live = new Sport(0, "Live");

	private Integer id;
	private String name;
	/**
	 * Starts at 0, so a sport whose count was never set reports and parcels 0.
	 */
	private Integer events_count = 0;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getEventsCount() {
		return events_count;
	}

	public void setEventsCount(Integer eventsCount) {
		this.events_count = eventsCount;
	}

	private Sport(Integer id, String name){
		this.id = id;
		this.name = name;
	}

	public Sport(JSONObject jSport){
		try {
			// If "id" is missing, the exception also skips the name, and both stay null after the
			// stack trace is printed.
			this.id = jSport.getInt("id");
			this.name = jSport.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Sport(Parcel in){
		// Reads id, name and count in the order writeToParcel writes them.
		this.id = in.readInt();
		this.name = in.readString();
		this.events_count = in.readInt();
	}

	public static final Parcelable.Creator<Sport> CREATOR = new Parcelable.Creator<Sport>() {
		@Override
		public Sport createFromParcel(Parcel in) {
			return new Sport(in);
		}

		@Override
		public Sport[] newArray(int size) {
			return new Sport[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		parcel.writeInt(id);
		parcel.writeString(name);
		parcel.writeInt(events_count);
	}
}
