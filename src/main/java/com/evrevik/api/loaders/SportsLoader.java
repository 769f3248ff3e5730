/*
 * Loads all sports through SportsController.getAll on the loader thread, with errors exposed by
 * the base class's getException().
 */
package com.evrevik.api.loaders;

import android.content.Context;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.controllers.SportsController;
import com.evrevik.api.models.Sport;

import java.util.List;

public class SportsLoader extends BaseLoader<List<Sport>> {
	public SportsLoader(Context context) {
		super(context);
	}

	@Override
	public List<Sport> load() throws EvrevikAPI.Exception{
		return SportsController.getAll();
	}	
}
