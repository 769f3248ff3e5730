/*
 * Supplies a fragment that only inflates the splash layout. Both newInstance and the public empty
 * constructor create a plain instance; the framework needs the empty constructor to re-create the
 * fragment.
 */
package com.evrevik;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shown in MainActivity's container until the first screen replaces it.
 */
public class SplashFragment extends Fragment {

	public static SplashFragment newInstance() {
		return new SplashFragment();
	}

	public SplashFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_splash, container, false);
	}
}
