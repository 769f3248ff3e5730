/*
 * Models a kik with its id, url, event id, posting time and user, built from JSON or a Parcel and
 * written back to a Parcel or to JSON. Kiks sort by ascending id through compareTo. Both date
 * paths use one zoneless format in the device's default time zone.
 */
package com.evrevik.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Kik implements Parcelable, Comparable{
	
	private Integer id;
	private String url;
	private Integer event_id;
	private Date posting_time;
	private User user;
	
	public Integer getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public Integer getEvent_id() {
		return event_id;
	}

	public Date getPosting_time() {
		return posting_time;
	}

	public User getUser() {
		return user;
	}
	
	public void setUser(User user){
		this.user = user;
	}
	
	public void setPostingTime(Date date){
		this.posting_time = date;
	}
	
	public Kik(){}

	/**
	 * The "user" object is required: if it is missing, getJSONObject throws, the error is printed
	 * and user stays null.
	 */
	public Kik(JSONObject jKik){
		try {
			this.id = jKik.getInt("id");
			this.url = jKik.getString("url");
			this.event_id = jKik.getInt("event_id");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				this.posting_time = sdf.parse(jKik.getString("posting_time"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			this.user = new User(jKik.getJSONObject("user"));
			
		} catch (JSONException e) {		
			e.printStackTrace();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads in the same order writeToParcel writes: id, url, event_id, the formatted date, then
	 * the user.
	 */
	public Kik(Parcel in){
		this.id = in.readInt();
		this.url = in.readString();
		this.event_id = in.readInt();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			this.posting_time = sdf.parse(in.readString());
		} catch (ParseException e) {			
			e.printStackTrace();
		}		
		this.user = in.readParcelable(User.class.getClassLoader());
	}

	public static final Parcelable.Creator<Kik> CREATOR = new Parcelable.Creator<Kik>() {
			
			@Override
			public Kik createFromParcel(Parcel parcel) {
				return new Kik(parcel);
			}

			@Override
			public Kik[] newArray(int size) {
				return new Kik[size];
			}
		};
	
	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		// id and event_id are unboxed and posting_time is formatted, so all three must be non-null
		// or this throws NullPointerException.
		parcel.writeInt(id);
		parcel.writeString(url);
		parcel.writeInt(event_id);
		
		//escribir fecha
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		parcel.writeString(sdf.format(posting_time));
		
		parcel.writeParcelable(user, 0);	
	}
	
	//Solution compareTo for a list with the clas Kik
	@Override
	public int compareTo(Object arg0) {
		// A non-Kik argument throws ClassCastException; ids 3 and 7 give -1, so a sorted list runs
		// from the lowest to the highest id.
		Kik k = (Kik) arg0;
		
		if (id > k.getId()) {
	        return 1;
	    } else if (id < k.getId()) {
	        return -1;
	    } else {
	        return 0;
	    }
	}

	/**
	 * Only non-null fields become keys, so a kik from the empty constructor that was given just a
	 * user and a posting time yields an object with those two keys.
	 */
	public JSONObject toJSON() {
		JSONObject jTmp = new JSONObject();

		try{
			if(id != null){
				jTmp.put("id", id);
			}
			if(url != null){
				jTmp.put("url", url);
			}
			if(event_id != null){
				jTmp.put("event_id", event_id);
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if(posting_time != null){
				jTmp.put("posting_time", sdf.format(posting_time));
			}
			if(user != null){
				jTmp.put("user", user.save());
			}
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		
		return jTmp;
	}
}
