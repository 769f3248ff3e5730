/*
 * Hosts the app's main screen. onCreate shows a splash fragment, initialises UserManager and sets
 * up the navigation drawer. Drawer picks are routed to a sport screen, the store or sign-up, and
 * the Log entry logs out. When the drawer reports that its menu has loaded, a background task
 * refreshes the live sport's event count and then simulates a tap on the first drawer entry. The
 * drawer fragment field is filled in onCreate, and every drawer callback and the task rely on it.
 */
package com.evrevik;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.controllers.EventsController;
import com.evrevik.api.models.Event;
import com.evrevik.api.models.Sport;
import com.evrevik.kiks.SportListFragment;
import com.evrevik.kiks.SportsActivity;
import com.evrevik.login.SignUpActivity;
import com.evrevik.menu.NavigationDrawerFragment;
import com.evrevik.menu.NavigationDrawerType;
import com.evrevik.menu.types.Live;
import com.evrevik.menu.types.Log;
import com.evrevik.menu.types.Store;
import com.evrevik.store.StoreActivity;
import com.evrevik.users.UserManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends FragmentActivity
		implements
            NavigationDrawerFragment.NavigationDrawerCallbacks,
            SportListFragment.Callbacks,
            MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener,
            NavigationDrawerFragment.OnMenuLoadedListener{

    /**
     * Found in the activity layout during onCreate; null until then, so drawer callbacks must not
     * run earlier.
     */
    protected NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Title shown by restoreActionBar; starts as the app name.
	 */
	protected CharSequence mTitle;
	private static final String EVENT_LIST_FRAGMENT_TAG = "EVENT_LIST_FRAGMENT";
	private static final String KIK_LIST_FRAGMENT_TAG = "KIK_LIST_FRAGMENT";

	public NavigationDrawerFragment getNavigationDrawerFragment() {
		return mNavigationDrawerFragment;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets the Calligraphy library apply its custom fonts to every
		// view inflated by this activity.
		super.attachBaseContext(new CalligraphyContextWrapper(newBase));
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Set before any API call, because every EvrevikAPI.execute overload reads this locale and
        // fails with a NullPointerException while it is still null.
        EvrevikAPI.locale = getResources().getConfiguration().locale;

        setContentView(R.layout.activity_main);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The splash fragment goes into the content container under the tag "SPLASH_FRAGMENT"
        // while the drawer is still being set up.
        fragmentManager.beginTransaction().replace(R.id.container, SplashFragment.newInstance(), "SPLASH_FRAGMENT").commit();
        // Initialised with the application context before the drawer exists, because the Log
        // entry's handler calls UserManager.getInstance().
        UserManager.init(getApplicationContext());

		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		mTitle = getString(R.string.app_name);



		mNavigationDrawerFragment.setOnMenuLoadedListener(this);
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
        // The drawer adapter's item at this position decides the action by its subclass; an item
        // matching none of the four types does nothing.
        NavigationDrawerType selectedType = (NavigationDrawerType) mNavigationDrawerFragment.getListAdapter().getItem(position);

        if (selectedType instanceof Live) {
            // The Live entry has no Sport of its own and maps to the shared Sport.live model.
            onItemSelected(Sport.live);
        } else if (selectedType instanceof com.evrevik.menu.types.Sport) {
            onItemSelected(((com.evrevik.menu.types.Sport) selectedType).getSport());
        } else if (selectedType instanceof Store) {
            Intent intent = new Intent(MainActivity.this, StoreActivity.class);
            startActivity(intent);
        } else if (selectedType instanceof Log) {
            if (UserManager.getInstance().isUserLoggedIn()) {
                UserManager.getInstance().logoutUser();

                // Setting the same adapter again makes the list rebind its rows after logout.
                mNavigationDrawerFragment.setListAdapter(mNavigationDrawerFragment.getListAdapter());
            } else {
                startActivity(new Intent(MainActivity.this, SignUpActivity.class));
            }
        }
    }

	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		// Uses standard navigation mode with the title visible, so mTitle replaces any list or tab
		// navigation.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Empty MediaPlayer callbacks, required by the listener interfaces this activity implements.
	 */
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
	}

	public void onCompletion(MediaPlayer mp) {
	}

	/**
	 * Inflates fragment_main. The section number is stored in its arguments, but onCreateView
	 * never reads it.
	 */
	public static class PlaceholderFragment extends Fragment {
		private static final String ARG_SECTION_NUMBER = "section_number";

		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			return rootView;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		}
	}

	@Override
	public void onItemSelected(Sport sport) {
		Intent intent = new Intent(MainActivity.this, SportsActivity.class);
		// The chosen Sport travels as the "sport" extra, so SportsActivity reads it under that
		// key.
		intent.putExtra("sport", sport);
		// CLEAR_TOP together with SINGLE_TOP reuses an existing SportsActivity: activities above
		// it are closed and the intent reaches its onNewIntent, instead of a second copy being
		// stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

    @Override
    public void onMenuLoaded() {
        // A new task starts on each menu-load callback, so each load triggers one fetch and one
        // simulated tap.
        new EventSelectionTask().execute();
    }

    private class EventSelectionTask extends AsyncTask<Void,Void,Integer>{

        @Override
        protected Integer doInBackground(Void... params) {
            // The position is 0 on every path, both with events and without them, so the first
            // drawer entry is always the one tapped.
            Integer currentSelectedPosition = 0;
            try {
                // Runs the network fetch off the UI thread. On an EvrevikAPI.Exception the count
                // is left unchanged and the position stays 0.
                List<Event> events = EventsController.getAll(true, Sport.live);
                if (events != null && !events.isEmpty()) {
                    currentSelectedPosition = 0;
                    // For example, 3 live events give Sport.live an event count of 3; an empty or
                    // null list sets it to 0.
                    Sport.live.setEventsCount(events.size());
                } else {
                    Sport.live.setEventsCount(0);
                }
            }catch (EvrevikAPI.Exception ignored){}

            return currentSelectedPosition;
        }

        @Override
        protected void onPostExecute(Integer currentSelectedPosition) {
            super.onPostExecute(currentSelectedPosition);
            // onPostExecute runs on the UI thread, so the list view can be touched here. Focus and
            // selection move to the entry first.
            mNavigationDrawerFragment.getListView().requestFocusFromTouch();
            mNavigationDrawerFragment.getListView().setSelection(currentSelectedPosition);
            // A row view is built fresh from the adapter and passed to performItemClick, so the
            // list's click handling runs as if the user had tapped that entry.
            mNavigationDrawerFragment.getListView().performItemClick(mNavigationDrawerFragment.getListView().getAdapter().getView(currentSelectedPosition, null, null), currentSelectedPosition, currentSelectedPosition);
        }
    }

	/**
	 * Takes a View, so it can serve as a layout onClick handler.
	 */
	public void onSuggestButtonClicked(View v) {
		String buildUri = "mailto:contact@mail.example";
		try {
			// URLEncoder turns spaces into plus signs, so the query becomes
			// "?subject=Game+Suggestion". If encoding fails, the bare mailto address without a
			// subject is used.
			buildUri += "?subject=" + URLEncoder.encode("Game Suggestion", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Uri uri = Uri.parse(buildUri);

		// ACTION_SENDTO with mailto data limits the chooser to apps that handle mailto links.
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.setData(uri);
		startActivity(Intent.createChooser( sendIntent, "Send email"));
	}
}
