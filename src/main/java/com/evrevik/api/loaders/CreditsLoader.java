/*
 * Fetches one user's credit record through CreditController on the loader thread, passing the user
 * given at construction on every run, including reloads.
 */
package com.evrevik.api.loaders;

import android.content.Context;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.controllers.CreditController;
import com.evrevik.api.models.Credit;
import com.evrevik.api.models.User;

public class CreditsLoader extends BaseLoader<Credit>{
	User mUser;
	
	public CreditsLoader(Context context,User user) {
		super(context);
		mUser = user;
	}
	
	@Override
	public Credit load() throws EvrevikAPI.Exception{
		// A EvrevikAPI.Exception here surfaces through getException() with null data.
		return CreditController.get(mUser);
	}
}
