/*
 * Loads the sounds of the pack given at construction through SoundsController.getAll on the loader
 * thread; failures come back as null data plus getException().
 */
package com.evrevik.api.loaders;

import android.content.Context;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.controllers.SoundsController;
import com.evrevik.api.models.Sound;
import com.evrevik.api.models.SoundsPack;

import java.util.List;

public class SoundsLoader extends BaseLoader<List<Sound>>{
	
	private SoundsPack mSoundsPack;
	
	public SoundsLoader(Context context,SoundsPack soundsPack) {
		super(context);
		mSoundsPack = soundsPack;
	}

	@Override
	public List<Sound> load() throws EvrevikAPI.Exception{
		return SoundsController.getAll(mSoundsPack);
	}

}
