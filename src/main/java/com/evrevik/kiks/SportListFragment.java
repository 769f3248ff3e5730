package com.evrevik.kiks;

import android.support.v4.app.Fragment;

import com.evrevik.api.models.Sport;

/**
 * Holds the callbacks through which a host activity is told that a sport was picked.
 */
public class SportListFragment extends Fragment {

	public interface Callbacks {
		void onItemSelected(Sport sport);
	}
}
