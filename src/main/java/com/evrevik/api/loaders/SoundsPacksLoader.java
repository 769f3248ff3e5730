/*
 * Loads sound packs through SoundsPackController.getAll, either for the given user or with a null
 * user when built with the context-only constructor.
 */
package com.evrevik.api.loaders;

import android.content.Context;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.controllers.SoundsPackController;
import com.evrevik.api.models.SoundsPack;
import com.evrevik.api.models.User;

import java.util.List;

public class SoundsPacksLoader extends BaseLoader<List<SoundsPack>>{

	private User mUser;
	
	public SoundsPacksLoader(Context context, User user) {
		super(context);
		mUser = user;
	}
	
	public SoundsPacksLoader(Context context){
		this(context,null);
	}

	@Override
	public List<SoundsPack> load() throws EvrevikAPI.Exception{
		return SoundsPackController.getAll(mUser);
	}

}
