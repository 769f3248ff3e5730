package com.evrevik.menu;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.evrevik.R;
import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.loaders.SoundsPacksLoader;
import com.evrevik.api.loaders.SportsLoader;
import com.evrevik.api.models.Sport;
import com.evrevik.api.models.SoundsPack;
import com.evrevik.menu.types.Live;
import com.evrevik.menu.types.Log;
import com.evrevik.menu.types.Spacer;
import com.evrevik.menu.types.Store;
import com.evrevik.users.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer menu: Live, the sports, the store and the log in/out entry. The host activity must
 * implement {@link NavigationDrawerCallbacks}.
 */
public class NavigationDrawerFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<Sport>> {

	/**
	 * The rows of the last loaded menu. It outlives the fragment: a new sports screen reads it
	 * before its own drawer has loaded again.
	 */
	private static List<NavigationDrawerType> sSportList = new ArrayList<NavigationDrawerType>();

	/**
	 * Packs in the store that the user has not seen yet, shown on the Store row.
	 */
	public static Integer newSoundsPacksCount = 0;

	private static final int SPORTS_LOADER = 0;
	private static final int SOUNDS_PACKS_LOADER = 1;

	private NavigationDrawerCallbacks mCallbacks;
	private OnMenuLoadedListener mOnMenuLoadedListener;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	/**
	 * Packs in the store at the last count, or null before it is known.
	 */
	private Integer mSoundsPacksCount = null;

	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	public interface OnMenuLoadedListener {
		void onMenuLoaded();
	}

	public static List<NavigationDrawerType> getSportList() {
		return sSportList;
	}

	public void setOnMenuLoadedListener(OnMenuLoadedListener onMenuLoadedListener) {
		mOnMenuLoadedListener = onMenuLoadedListener;
	}

	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLoaderManager().initLoader(SPORTS_LOADER, null, this).forceLoad();
		getLoaderManager().initLoader(SOUNDS_PACKS_LOADER, null, mSoundsPacksCallbacks).forceLoad();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Another screen may have logged in or out or shown the store: redraw the rows.
		if (getListAdapter() != null) {
			countNewSoundsPacks();
			setListAdapter(getListAdapter());
		}
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}

	@Override
	public Loader<List<Sport>> onCreateLoader(int id, Bundle args) {
		return new SportsLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<Sport>> loader, List<Sport> sports) {
		EvrevikAPI.Exception exception = ((SportsLoader) loader).getException();
		if (exception != null) {
			Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
		}

		// SportsFragment maps page 0 to the Live row and page k to row k + 1, so exactly one row
		// stands between Live and the sports.
		List<NavigationDrawerType> rows = new ArrayList<NavigationDrawerType>();
		rows.add(new Live());
		rows.add(new Spacer());
		if (sports != null) {
			for (Sport sport : sports) {
				rows.add(new com.evrevik.menu.types.Sport(sport));
			}
		}
		rows.add(new Spacer());
		rows.add(new Store());
		rows.add(new Log());
		// A failed load keeps the rows last loaded, which open sports screens built their pages from.
		if (sports != null || sSportList.isEmpty()) {
			sSportList = rows;
		}

		countNewSoundsPacks();
		setListAdapter(new NavigationDrawerAdapter(getActivity(),
				android.R.layout.simple_list_item_activated_1,
				android.R.id.text1,
				sSportList));

		if (mOnMenuLoadedListener != null) {
			mOnMenuLoadedListener.onMenuLoaded();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Sport>> loader) {
	}

	private void countNewSoundsPacks() {
		if (mSoundsPacksCount != null) {
			int seen = UserManager.getInstance().getSoundsPackManager().getSoundsPacksSeen();
			newSoundsPacksCount = Math.max(0, mSoundsPacksCount - seen);
		}
	}

	private LoaderManager.LoaderCallbacks<List<SoundsPack>> mSoundsPacksCallbacks = new LoaderManager.LoaderCallbacks<List<SoundsPack>>() {
		@Override
		public Loader<List<SoundsPack>> onCreateLoader(int id, Bundle args) {
			return new SoundsPacksLoader(getActivity());
		}

		@Override
		public void onLoadFinished(Loader<List<SoundsPack>> loader, List<SoundsPack> soundsPacks) {
			if (soundsPacks != null) {
				mSoundsPacksCount = soundsPacks.size();
				if (getListAdapter() != null) {
					countNewSoundsPacks();
					setListAdapter(getListAdapter());
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<List<SoundsPack>> loader) {
		}
	};
}
