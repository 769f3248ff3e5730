/*
 * Holds a credit count read from a JSON object's "credits" integer; if parsing fails the stack
 * trace is printed and getValue() returns null.
 */
package com.evrevik.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Credit {
	private Number user_id;
	private Number value;
	
	public Credit(JSONObject jCredit){
		try {					
			this.value = jCredit.getInt("credits");
			
		} catch (JSONException e) {		
			e.printStackTrace();
		}
		
	}
	
	public Number getValue() {
		return value;
	}

	public Number getUser_id() {
		return user_id;
	}
	
	

}
