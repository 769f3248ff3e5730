package com.evrevik.kiks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;

import com.evrevik.R;
import com.evrevik.api.models.Event;
import com.evrevik.api.models.Kik;
import com.evrevik.broadcast.BroadcastActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows one event: an EventFragment header above a KikListFragment, both filled from the "event"
 * extra.
 */
public class KikListActivity extends FragmentActivity
        implements KikListFragment.Callbacks {

    private Event mEvent;
    private boolean mAutoPlay;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiks);

        // Assumes an action bar exists; getActionBar returns null without one.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras neither fragment is added and mEvent stays null, so the record button
        // then sends a null event.
        if (getIntent().getExtras() != null) {
            mEvent = getIntent().getExtras().getParcelable("event");
            // getBoolean falls back to false when the "autoplay" key is missing.
            mAutoPlay = getIntent().getExtras().getBoolean("autoplay");
            // Added on a fresh start only: after the activity is recreated, the fragment manager
            // restores them itself.
            if (savedInstanceState == null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.kiks_fragment_event_view, EventFragment.newInstance(mEvent, true))
                        .commit();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.kik_list_fragment, KikListFragment.newInstance(mEvent, mAutoPlay))
                        .commit();
            }
            setTitle(mEvent.getName());
        }

    }

    /**
     * Click handler referenced from the layout by name, so it must stay public and take a single
     * View.
     */
    public void onRecordButtonClicked(View v) {
        Intent intent = new Intent(this, BroadcastActivity.class);
        intent.putExtra("event", mEvent);

        startActivity(intent);
    }

    /**
     * Callback method from {@link com.evrevik.kiks.KikListFragment.Callbacks}
     */
    @Override
    public void onItemSelected (Kik kik){

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
                break;
        }
        // Runs after Up navigation too, so super still sees the event.
        return super.onOptionsItemSelected(item);
    }
}
