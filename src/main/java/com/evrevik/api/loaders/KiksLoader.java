/*
 * Loads an event's kiks, passing the last kik id already loaded so that a later run of the same
 * loader continues from the previous result.
 */
package com.evrevik.api.loaders;

import android.content.Context;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.controllers.KiksController;
import com.evrevik.api.models.Event;
import com.evrevik.api.models.Kik;

import java.util.List;

public class KiksLoader extends BaseLoader<List<Kik>> {

	Event mEvent;
	Integer mLastKikIdLoaded = null;
	public KiksLoader(Context context,Event event,Integer lastKikIdLoaded) {
		super(context);
		mEvent = event;
		mLastKikIdLoaded = lastKikIdLoaded;
	}

	@Override
	public List<Kik> load() throws EvrevikAPI.Exception{
		List<Kik> kiks = KiksController.getAll(mEvent,mLastKikIdLoaded);
		
		// Keeps the id of the list's final element for the next run; a null or empty result keeps
		// the previous id.
		if(kiks!= null && !kiks.isEmpty()){
			mLastKikIdLoaded = kiks.get(kiks.size()-1).getId();
		}
		return kiks;
	}	
}
