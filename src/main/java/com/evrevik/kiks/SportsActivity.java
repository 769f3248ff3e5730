/*
 * Hosts the sports pager. When started with a "sport" parcelable in its extras, it puts a
 * SportsFragment for that sport in the container. It then routes drawer sport picks to that
 * fragment and event picks to KikListActivity.
 */
package com.evrevik.kiks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.evrevik.MainActivity;
import com.evrevik.R;
import com.evrevik.api.models.Event;
import com.evrevik.api.models.Sport;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SportsActivity extends MainActivity implements EventListFragment.Callbacks {

	SportsFragment mSportsFragment;
	
    /**
     * Wrapping the base context with CalligraphyContextWrapper lets the Calligraphy library apply
     * its fonts to views inflated in this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getIntent().getExtras() != null) {
			Sport s = getIntent().getExtras().getParcelable("sport");
			mSportsFragment = SportsFragment.newInstance(s);

			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager
					.beginTransaction()
					.replace(R.id.container, mSportsFragment, "SPORTS_FRAGMENT")
					.commit();
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		super.setTitle(title);
	}

	@Override
	public void onItemSelected(Sport s) {
		mSportsFragment.onItemSelected(s);
	}

	@Override
	public void onItemSelected(Event e) {
		// The chosen event travels to KikListActivity as the "event" parcelable extra.
		Intent intent = new Intent(this, KikListActivity.class);
		intent.putExtra("event", e);
		this.startActivity(intent);
	}

	@Override
	public void onMenuLoaded() {

	}
}
