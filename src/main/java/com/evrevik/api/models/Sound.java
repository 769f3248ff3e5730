/*
 * Models a sound of a sound pack, read from JSON, saved back to JSON and passed through Parcels.
 * Sounds sort by position and are equal by id. getLocaleURL joins the pack path from UserManager's
 * SoundsPackManager with the file name taken from the sound URL.
 */
package com.evrevik.api.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evrevik.users.UserManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Sound implements Parcelable, Comparable{

	private Integer id;
	private String soundURL;
	private Integer position;
	private String name;
	
	public Integer getId(){
		return id;
	}
	
	public Integer getPosition(){
		return position;
	}
	
	public String getName(){
		return name;
	}
	
	public String getUrl(){
		return soundURL;
	}
	
	public void setUrl(String url){
		this.soundURL = url;
	}

	/**
	 * A missing key stops parsing there and leaves the remaining fields null; the error is only
	 * printed.
	 */
	public Sound(JSONObject jSound){
		try {
			this.id = jSound.getInt("id");
			this.soundURL = jSound.getString("soundURL");
			this.position = jSound.getInt("position");
			this.name = jSound.getString("name");
		} catch (JSONException e) {		
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the same four keys the JSON constructor reads, so with non-null fields the result can
	 * be passed back to new Sound(JSONObject).
	 */
	public JSONObject save(){
		JSONObject jsound = new JSONObject();
		
		try {
			jsound.put("id", id);
			jsound.put("soundURL", soundURL);
			jsound.put("position", position);
			jsound.put("name", name);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsound;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public Sound(Parcel in){
		this.id = in.readInt();
		this.soundURL = in.readString();
		this.position = in.readInt();
		this.name = in.readString();
	}

	public static final Parcelable.Creator<Sound> CREATOR = new Parcelable.Creator<Sound>() {
			
			@Override
			public Sound createFromParcel(Parcel parcel) {
				return new Sound(parcel);
			}

			@Override
			public Sound[] newArray(int size) {
				return new Sound[size];
			}
		};
	
	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		// id and position are unboxed, so both must be set before parceling.
		parcel.writeInt(id);
		parcel.writeString(soundURL);
		parcel.writeInt(position);
		parcel.writeString(name);
	}
	
	//Solution compareTo for a list with the clas Sound
	@Override
	public int compareTo(Object arg0) {
		Sound s = (Sound) arg0;
		
		// Positions 2 and 5 give -1, so sorting orders sounds by ascending position; a null
		// position throws on unboxing.
		if (position > s.getPosition()) {
	        return 1;
	    } else if (position < s.getPosition()) {
	        return -1;
	    } else {
	        return 0;
	    }
	}

	/**
	 * Sounds with the same id are equal, so a sound read back from preferences matches the one
	 * of its pack.
	 */
	@Override
	public boolean equals(Object o) {
		// A null id throws NullPointerException here and in hashCode.
		return o instanceof Sound && id.equals(((Sound) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
    public String toString() {
        return this.name;
    }
	
	/**
	 * Uses the sound argument rather than this; for a URL ending in /clips/goal.mp3 and a pack
	 * path P it returns P/goal.mp3.
	 */
	public String getLocaleURL(Sound sound, SoundsPack soundPack){
		String uri = UserManager.getInstance().getSoundsPackManager().getPath(soundPack);
		uri = uri + "/" + Uri.parse(sound.soundURL).getLastPathSegment();
		return uri;
	}
}
