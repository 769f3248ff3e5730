/*
 * Runs a subclass's load() off the main thread and turns an EvrevikAPI.Exception into a null
 * result plus a stored exception, which callers read with getException() once the result arrives.
 */
package com.evrevik.api.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.evrevik.api.EvrevikAPI;

public abstract class BaseLoader<D> extends AsyncTaskLoader<D>{
	EvrevikAPI.Exception mException;
	
	public EvrevikAPI.Exception getException(){
		return mException;
	}
	
	public BaseLoader(Context context){
		super(context);
	}

	@Override
	public final D loadInBackground(){
		D data = null;
		// Cleared first so an exception from an earlier run does not linger after a successful
		// reload.
		mException = null;
		
		try {
			data = load();
		} catch (EvrevikAPI.Exception e) {
			mException = e;
		}
		
		return data;
	}

	/**
	 * Runs on the loader's background thread; may throw EvrevikAPI.Exception, which
	 * loadInBackground catches.
	 */
	public abstract D load() throws EvrevikAPI.Exception;
}
