/*
 * Models a sporting event built from a JSON object or from a Parcel, and written back to a Parcel
 * so it can pass between Android components. The JSON start time carries a zone offset, while the
 * parcel form stores it as a zoneless string in the device's default time zone. Teams are optional
 * and stay null when absent.
 */
package com.evrevik.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Parcelable{

	private Integer id;
	private String name;
	private Date start_time;
	private Integer kiks_count;
	private Integer sport_id;
	private Team team1,team2;

	
	public Number getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Date getStart_time() {
		return start_time;
	}

	public Integer getKiks_count() {
		return kiks_count;
	}

	public Integer getSport_id() {
		return sport_id;
	}

	public Team getTeam1() {
		return team1;
	}

	public Team getTeam2() {
		return team2;
	}

	/**
	 * A missing or mistyped required key stops parsing at that point and leaves the later fields
	 * null; the error is only printed.
	 */
	public Event(JSONObject jEvent){
		try {
			this.id = jEvent.getInt("id");
			this.name = jEvent.getString("name");
			this.kiks_count = jEvent.getInt("kiks_count");
			this.sport_id = jEvent.getInt("sport_id");
			
			//Parsear la fecha
			try {
				// The trailing Z expects an offset such as +0200, so a string without one throws
				// ParseException and leaves start_time null.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
				this.start_time = sdf.parse(jEvent.getString("start_time"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
							
			// optJSONObject returns null for an absent or non-object key, so a missing team is
			// skipped rather than aborting the parse.
			if(jEvent.optJSONObject("team1") != null)
				this.team1 = new Team(jEvent.getJSONObject("team1"));
			
			if(jEvent.optJSONObject("team2") != null)
				this.team2 = new Team(jEvent.getJSONObject("team2"));
			
		} catch (JSONException e) {		
			e.printStackTrace();
		}
		
	}	
	
	@Override
    public String toString() {
        return this.name;
    }

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other misaligns every later read.
	 */
	public Event(Parcel in){
		this.id = in.readInt();
		this.name = in.readString();
		this.kiks_count = in.readInt();
		this.sport_id = in.readInt();
		
		//Parsear la fecha
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			this.start_time = sdf.parse(in.readString());
		} catch (ParseException e) {			
			e.printStackTrace();
		}
		
		this.team1 = in.readParcelable(Team.class.getClassLoader());
		this.team2 = in.readParcelable(Team.class.getClassLoader());		
	}
			
	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
    };
        	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		// The Integer fields are unboxed here, so id, kiks_count and sport_id must be non-null, as
		// must start_time for the format call below.
		parcel.writeInt(id);
		parcel.writeString(name);
		parcel.writeInt(kiks_count);
		parcel.writeInt(sport_id);
		
		//escribir la fecha
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		parcel.writeString(sdf.format(start_time));
		
		parcel.writeParcelable(team1, 0);
		parcel.writeParcelable(team2, 0);

	}
}
