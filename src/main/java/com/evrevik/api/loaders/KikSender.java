/*
 * Sends the file named at construction as a kik for one event, running the request on the loader
 * thread.
 */
package com.evrevik.api.loaders;

import android.content.Context;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.controllers.KiksController;
import com.evrevik.api.models.Event;
import com.evrevik.api.models.Kik;

public class KikSender extends BaseLoader<Kik>{
	private String mFilename;
	private Event mEvent;

	public KikSender(Context context,String filename,Event event) {
		super(context);
		mFilename = filename;
		mEvent = event;
	}

	@Override
	public Kik load() throws EvrevikAPI.Exception{
		
		Kik kik = null;
		// Stores the exception itself, so the caller still gets null data with getException() set,
		// as when the base class catches it.
		try {
			kik = KiksController.sendKik(mFilename, mEvent);
		} catch (EvrevikAPI.Exception e) {
			mException = e;
		}
		return kik;		
	}
}
