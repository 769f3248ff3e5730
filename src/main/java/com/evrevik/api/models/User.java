/*
 * Models the server's account record. It is read from JSON, written back to JSON by save(), and
 * passed between components as a Parcelable. mockUser is the one instance made through the private
 * constructor, so all of its fields are null.
 */
package com.evrevik.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable{

	/**
	 * The logged-out user; its id is null, so its packs are asked for as "/users/(null)".
	 */
	public static User mockUser = new User();

	private Integer id;
	private String username;
	private String email;
	private String picture;

	public Integer getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getPicture() {
		return picture;
	}

	private User(){}

	public User(JSONObject jUser){
		try {
			this.id = jUser.getInt("id");
			this.username = jUser.getString("username");
			// Email and picture are optional, and an absent key gives null; a missing id or
			// username throws instead and leaves the later fields unset.
			this.email = jUser.optString("email", null);
			this.picture = jUser.optString("picture", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The JSON form that UserManager stores and that a kik upload sends.
	 */
	public JSONObject save() throws JSONException {
		JSONObject jUser = new JSONObject();
		// In org.json, put with a null value removes the key, so null fields such as mockUser's
		// are simply left out of the object.
		jUser.put("id", id);
		jUser.put("username", username);
		jUser.put("email", email);
		jUser.put("picture", picture);
		return jUser;
	}

	public User(Parcel in){
		// Uses readValue and writeValue instead of readInt and writeInt because id may be null, as
		// it is for mockUser; readValue gives back the boxed Integer or null.
		this.id = (Integer) in.readValue(Integer.class.getClassLoader());
		this.username = in.readString();
		this.email = in.readString();
		this.picture = in.readString();
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		parcel.writeValue(id);
		parcel.writeString(username);
		parcel.writeString(email);
		parcel.writeString(picture);
	}
}
