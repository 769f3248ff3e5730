/*
 * Adapter that shows each Sound in a SoundView, reusing a recycled SoundView when the list offers
 * one.
 */
package com.evrevik.store;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evrevik.api.models.Sound;
import com.evrevik.store.views.SoundView;

import java.util.List;

public class SoundsPackDetailAdapter extends ArrayAdapter<Sound> {
	
	/**
	 * Every constructor calls this, so setup shared by all of them goes here.
	 */
	private void init(Context context) {
		
	}

	public SoundsPackDetailAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		init(context);
	}

	public SoundsPackDetailAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		init(context);
	}

	public SoundsPackDetailAdapter(Context context, int textViewResourceId, Sound[] objects) {
		super(context, textViewResourceId, objects);
		init(context);
	}

	public SoundsPackDetailAdapter(Context context, int resource, int textViewResourceId, Sound[] objects) {
		super(context, resource, textViewResourceId, objects);
		init(context);
	}

	public SoundsPackDetailAdapter(Context context, int textViewResourceId, List<Sound> objects) {
		super(context, textViewResourceId, objects);
		init(context);
	}

	public SoundsPackDetailAdapter(Context context, int resource, int textViewResourceId, List<Sound> objects) {
		super(context, resource, textViewResourceId, objects);
		init(context);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on this adapter having one view type, so any recycled row is a SoundView
        // created below.
        SoundView view = (SoundView) convertView;

        if (view == null)
            view = new SoundView(getContext());

        Sound sound = getItem(position);
        // Rebinds the reused view to the sound at this position.
        view.setSound(sound);

        return view;
    }
}
