/*
 * Loads the events of the sport given at construction by calling EventsController.getAll with a
 * false flag and that sport; failures come back as null data plus getException().
 */
package com.evrevik.api.loaders;

import android.content.Context;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.controllers.EventsController;
import com.evrevik.api.models.Event;
import com.evrevik.api.models.Sport;

import java.util.List;

public class EventsLoader extends BaseLoader<List<Event>> {
	Sport mSport;
	
	public EventsLoader(Context context,Sport sport) {
		super(context);
		mSport = sport;
	}

	@Override
	public List<Event> load() throws EvrevikAPI.Exception{
		return EventsController.getAll(false, mSport);	
	}	
}
