/*
 * Models a team's name and logo URL, read from JSON and passed between components as a Parcelable.
 */
package com.evrevik.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Team implements Parcelable{

	private String name;
	private String logo_url;

	public String getName() {
		return name;
	}

	public String getLogo_url() {
		return logo_url;
	}

	public Team(JSONObject jTeam){
		// If "name" is missing, the exception also skips the logo, and both stay null after the
		// stack trace is printed.
		try {
			this.name = jTeam.getString("name");
			this.logo_url = jTeam.getString("logo_url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Team(Parcel in){
		// Reads name before logo_url, matching writeToParcel; writeString and readString also
		// carry null values.
		this.name = in.readString();
		this.logo_url = in.readString();
	}

	public static final Parcelable.Creator<Team> CREATOR = new Parcelable.Creator<Team>() {
		@Override
		public Team createFromParcel(Parcel in) {
			return new Team(in);
		}

		@Override
		public Team[] newArray(int size) {
			return new Team[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		parcel.writeString(name);
		parcel.writeString(logo_url);
	}
}
