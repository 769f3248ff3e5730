/*
 * Models a store pack of sounds that moves three ways: it is built from JSON, written back to JSON
 * by save(), and passed between Android components as a Parcelable. The JSON constructor and
 * save() cover the same five scalar fields and the optional sounds array, so a saved pack reads
 * back with its sounds. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them.
 */
package com.evrevik.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundsPack implements Parcelable{

	public enum Status {
		NotDownloaded,
		Downloading,
		Downloaded
	}

	private Integer id;
	private String name;
	private String description;
	private String iconURL;
	private Integer price;
	/**
	 * Null when the JSON had no "sounds" key; save() then omits the key as well, so a null list
	 * stays null across a JSON round trip.
	 */
	private List<Sound> sounds;

	public Number getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getIconURL() {
		return iconURL;
	}

	public Integer getPrice() {
		return price;
	}

	public List<Sound> getSounds() {
		return sounds;
	}

	public void setSounds(List<Sound> sounds) {
		this.sounds = sounds;
	}

	/**
	 * Reads the sounds too when the object has them, as in the form that save() writes.
	 */
	public SoundsPack(JSONObject jSoundsPack){
		// A missing or mistyped key throws at that getter and skips every later line: the stack
		// trace is printed and the pack keeps the fields set so far, with the rest left null.
		try {
			this.id = jSoundsPack.getInt("id");
			this.name = jSoundsPack.getString("name");
			this.description = jSoundsPack.getString("description");
			this.iconURL = jSoundsPack.getString("iconURL");
			this.price = jSoundsPack.getInt("price");

			if (jSoundsPack.has("sounds")) {
				JSONArray jSounds = jSoundsPack.getJSONArray("sounds");
				// A present but empty array gives an empty list rather than null; for example
				// "sounds": [] yields a list of size 0.
				this.sounds = new ArrayList<Sound>();
				for (int i = 0; i < jSounds.length(); i++) {
					this.sounds.add(new Sound(jSounds.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The JSON form of the pack with its sounds, as SoundsPackManager keeps it.
	 */
	public JSONObject save(){
		JSONObject jSoundsPack = new JSONObject();

		try {
			jSoundsPack.put("id", id);
			jSoundsPack.put("name", name);
			jSoundsPack.put("description", description);
			jSoundsPack.put("iconURL", iconURL);
			jSoundsPack.put("price", price);

			// Sounds are written only when set, which keeps a pack read without sounds from
			// gaining an empty "sounds" key.
			if (sounds != null) {
				JSONArray jSounds = new JSONArray();
				for (Sound sound : sounds) {
					jSounds.put(sound.save());
				}
				jSoundsPack.put("sounds", jSounds);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jSoundsPack;
	}

	@Override
	public String toString() {
		// Returns the name, so the pack appears by name wherever it is converted to text.
		return this.name;
	}

	public SoundsPack(Parcel in){
		// Reads id, name, description, iconURL, price and then sounds, the same order
		// writeToParcel uses.
		this.id = in.readInt();
		this.name = in.readString();
		this.description = in.readString();
		this.iconURL = in.readString();
		this.price = in.readInt();
		// Pairs with writeTypedList in writeToParcel; each Sound is rebuilt through its own
		// CREATOR.
		this.sounds = in.createTypedArrayList(Sound.CREATOR);
	}

	public static final Parcelable.Creator<SoundsPack> CREATOR = new Parcelable.Creator<SoundsPack>() {
		@Override
		public SoundsPack createFromParcel(Parcel in) {
			return new SoundsPack(in);
		}

		@Override
		public SoundsPack[] newArray(int size) {
			return new SoundsPack[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		// The order of these writes is the parcel layout the Parcel constructor reads back, so a
		// new field must go in the same place in both.
		parcel.writeInt(id);
		parcel.writeString(name);
		parcel.writeString(description);
		parcel.writeString(iconURL);
		parcel.writeInt(price);
		parcel.writeTypedList(sounds);
	}
}
