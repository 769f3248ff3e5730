/*
 * Lists the events of one sport, which arrives as a "sport" parcelable extra. onCreate,
 * onNewIntent and onRestoreInstanceState each put a new EventListFragment for mSport into the
 * container and set the title to the sport name. onSaveInstanceState stores mSport under the same
 * key, so a recreated activity can rebuild the list. Picking an event opens KikListActivity with
 * that event as the "event" extra.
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

public class EventListActivity extends MainActivity
        implements EventListFragment.Callbacks {

    /**
     * Sport whose events are listed; set from the intent or saved state, and saved again so it
     * survives recreation.
     */
    Sport mSport;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without extras, no list fragment is added and the title is left unchanged.
        if (getIntent().getExtras() != null) {
            mSport = getIntent().getExtras().getParcelable("sport");
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, EventListFragment.newInstance(mSport))
                    .commit();
            // Both the inherited mTitle and the window title take the sport name.
            mTitle = mSport.getName();
            setTitle(mSport.getName());
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same steps as onCreate, for an intent delivered to the running instance, so the list
        // switches to the new sport.
        if (intent.getExtras() != null) {
            mSport = intent.getExtras().getParcelable("sport");
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, EventListFragment.newInstance(mSport))
                    .commit();
            mTitle = mSport.getName();
            setTitle(mSport.getName());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mSport = savedInstanceState.getParcelable("sport");
        // Started without a sport, the screen had no list to rebuild.
        if (mSport == null) {
            return;
        }
        // replace removes whatever fragment the container holds, so a restored list fragment is
        // swapped for a fresh one built for mSport.
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, EventListFragment.newInstance(mSport))
                .commit();
        mTitle = mSport.getName();
        setTitle(mSport.getName());
    }

    /**
     * Callback method from {@link com.evrevik.kiks.EventListFragment.Callbacks}
     */
    @Override
    public void onItemSelected(Event event) {
        // The event goes under "event", the key KikListActivity reads.
        Intent eventIntent = new Intent(this, KikListActivity.class);
        eventIntent.putExtra("event", event);
        startActivity(eventIntent);
    }

    @Override
    public void onMenuLoaded() {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before calling super, under the same "sport" key that onRestoreInstanceState
        // reads; a null mSport is stored as null, which that method checks for.
        outState.putParcelable("sport", mSport);
        super.onSaveInstanceState(outState);
    }
}
