/*
 * Lists the events of the sport passed in its arguments, loads them in the background with
 * EventsLoader, and reports taps to the host activity. onCreate reads the sport before starting
 * the loader because onCreateLoader hands mSport to EventsLoader. onViewCreated detaches the empty
 * view, and onLoadFinished re-attaches it only after an error-free load. The host is used as
 * mCallbacks only between onAttach and onDetach; at other times a no-op object takes its place.
 */
package com.evrevik.kiks;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.evrevik.R;
import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.loaders.EventsLoader;
import com.evrevik.api.models.Event;
import com.evrevik.api.models.Sport;

import java.util.ArrayList;
import java.util.List;

/**
 * A list fragment showing the events of one sport.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class EventListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<Event>> {

	public static final String ARG_SPORT = "sport";
	private Sport mSport;
	/**
	 * Shown only once a load has finished without error, so "no events" does not flash while
	 * loading.
	 */
	private View mEmptyView;

	/**
	 * Starts as the no-op object, so a click before attach or after detach does nothing instead of
	 * dereferencing null.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	public interface Callbacks {
		public void onItemSelected(Event event);
	}

	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(Event event) {
		}
	};

	public static EventListFragment newInstance(Sport sport) {
		EventListFragment fragment = new EventListFragment();
		Bundle args = new Bundle();
		// The sport is stored in the arguments bundle as a Parcelable, so the framework restores
		// it when it re-creates the fragment.
		args.putParcelable(ARG_SPORT, sport);
		fragment.setArguments(args);
		return fragment;
	}

	public EventListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mSport = getArguments().getParcelable(ARG_SPORT);
		}
		// initLoader reuses an existing loader with id 0 if one exists, and forceLoad then makes
		// it fetch again in either case.
		getLoaderManager().initLoader(0, null, this).forceLoad();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_event_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Keeps the layout's empty view but unhooks it from the list, so ListView does not show it
		// while no adapter is set.
		mEmptyView = getListView().getEmptyView();
		getListView().setEmptyView(null);
		mEmptyView.setVisibility(View.GONE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// The adapter holds the loaded events in list order, so the item at the tapped position is
		// the Event for that row.
		mCallbacks.onItemSelected((Event) getListAdapter().getItem(position));
	}

	@Override
	public Loader<List<Event>> onCreateLoader(int id, Bundle args) {
		return new EventsLoader(getActivity(), mSport);
	}

	@Override
	public void onLoadFinished(Loader<List<Event>> loader, List<Event> events) {
		EvrevikAPI.Exception exception = ((EventsLoader) loader).getException();
		if (exception != null) {
			// The error is reported, but the adapter is still set below so the list stops waiting.
			Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
		}

		// A null result is replaced by an empty list, so an error still leaves an adapter with
		// zero rows.
		setListAdapter(new EventListAdapter(getActivity(),
				android.R.layout.simple_list_item_activated_1,
				android.R.id.text1,
				events == null ? new ArrayList<Event>() : events));
		// After an error the list is not known to be empty, so "no games" stays hidden.
		if (exception == null) {
			getListView().setEmptyView(mEmptyView);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Event>> loader) {
	}
}
