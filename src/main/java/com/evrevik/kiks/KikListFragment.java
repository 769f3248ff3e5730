package com.evrevik.kiks;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.evrevik.R;
import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.loaders.KiksLoader;
import com.evrevik.api.models.Event;
import com.evrevik.api.models.Kik;
import com.evrevik.audio.AudioController;
import com.evrevik.kiks.views.KikView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A list fragment representing a list of Kiks. List items can be given an
 * 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class KikListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<Kik>>, KikListAdapter.OnKikSelectedListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        View.OnClickListener {

    /**
     * Progress timer tick in milliseconds. Each tick sets the progress bar to the time played.
     */
    public static final int REFRESH_TIME_INTERVAL = 100;
    public static final String ARG_EVENT = "event";
    public static final String ARG_AUTOPLAY = "autoplay";
    private Event mEvent;
    private ViewSwitcher mViewSwitcher;
    private Boolean mAutoPlay = true;
    /**
     * Position of the kik the autoplay chain is at. It moves toward 0, the newest kik after sorting.
     */
    private int mAutoPlayIndex = 0;
    private List<Kik> mKiks = new ArrayList<Kik>();

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onKikSelected(int position, View view, Kik kik) {
        mAutoPlayIndex = position;
        // Stop the previous playback and reset its row first, so two rows never show as playing.
        if (mAdapter.mCurrentSelectedKik >= 0) {
            mAudioController.stopPlaying();
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            KikView lastView = (KikView) getView(mAdapter.mCurrentSelectedKik);
            if (lastView != null) {
                lastView.setProgress(0);
                lastView.setIsPlaying(false);
            }
        }

        // Null when the row is scrolled off screen; its state then comes from mCurrentSelectedKik
        // at the next bind.
        KikView v = (KikView) getView(position);
        mCallbacks.onItemSelected(kik);
        if (position != mAdapter.mCurrentSelectedKik) {
            mAdapter.mCurrentSelectedKik = position;
            if (v != null) {
                v.setIsPlaying(true);
            }
            mAudioController.play(kik);

        } else {
            mAdapter.mCurrentSelectedKik = -1;
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            if (v != null) {
                v.setIsPlaying(false);
                v.setProgress(0);
            }

            mAudioController.stopPlaying();
        }
    }

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(Kik kik);
    }

    /**
     * A dummy implementation of the {@link com.evrevik.kiks.KikListFragment.Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(Kik kik) {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public KikListFragment() {
    }

    /**
     * One static thread shared by all instances. It only schedules poll triggers.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture mScheduledTask = null;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns a new instance of this fragment for the given event.
     */
    public static KikListFragment newInstance(Event event) {
        // Autoplay is off by default.
        return newInstance(event, false);
    }


    public Event getEvent() {
        return mEvent;
    }

    /**
     * Returns a new instance of this fragment for the given event.
     */
    public static KikListFragment newInstance(Event event, Boolean autoPlay) {
        KikListFragment fragment = new KikListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_EVENT, event);
        args.putBoolean(ARG_AUTOPLAY, autoPlay);

        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must not be null, so the fragment has to be created through newInstance.
        if (getArguments().containsKey(ARG_EVENT)) {
            mEvent = getArguments().getParcelable(ARG_EVENT);
        }

        // Missing key means no autoplay.
        mAutoPlay = getArguments().containsKey(ARG_AUTOPLAY) ? getArguments().getBoolean(ARG_AUTOPLAY) : false;

        mAudioController = AudioController.getInstance();

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kik_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewSwitcher = (ViewSwitcher) getView().findViewById(R.id.list_switcher);
        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }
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
    public void onResume() {
        super.onResume();
        AudioController.getInstance().setOnCompletionListener(this);
        AudioController.getInstance().setOnPreparedListener(this);
        // forceLoad starts a fetch on every resume. That fetch then schedules the next poll in
        // onLoadFinished.
        getLoaderManager().restartLoader(0, null, this).forceLoad();
    }

    @Override
    public void onPause() {
        super.onPause();
        AudioController.getInstance().setOnCompletionListener(null);
        AudioController.getInstance().setOnPreparedListener(null);
        // Playback and polling stop when the fragment leaves the foreground; onResume starts both
        // again. The completion and prepared listeners are cleared first so no callbacks arrive
        // while paused. The playing row is left as a stop tap leaves it.
        if (mScheduledTask != null) {
            mScheduledTask.cancel(false);
        }
        AudioController.getInstance().stopPlaying();
        if (mAdapter != null && mAdapter.mCurrentSelectedKik >= 0) {
            onKikSelected(mAdapter.mCurrentSelectedKik, null, mAdapter.getItem(mAdapter.mCurrentSelectedKik));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mCallbacks = sDummyCallbacks;
        if (mScheduledTask != null) {
            // cancel(true) stops a pending poll so it does not reach the loader manager after
            // detach.
            mScheduledTask.cancel(true);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        onKikSelected(position, view, mAdapter.getItem(position));

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the item checked before; any other value checks that item.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    private KikListAdapter mAdapter;

    @Override
    public Loader<List<Kik>> onCreateLoader(int id, Bundle args) {
        // Passes the id of the first kik, or 0 when the list is empty. After sorting, index 0
        // holds the newest kik.
        return new KiksLoader(getActivity(), mEvent, !mKiks.isEmpty() ? mKiks.get(0).getId() : 0);
    }


    @Override
    public void onLoadFinished(Loader<List<Kik>> loader, List<Kik> objects) {
        // An error only shows a toast; the results are still merged and polling goes on.
        EvrevikAPI.Exception exception = ((KiksLoader) loader).getException();
        if (exception != null) {
            Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Child 1 of the switcher shows the list rather than the loading view.
        mViewSwitcher.setDisplayedChild(1);
        // Results are appended without removing duplicates, then sorted by Kik's natural order and
        // reversed so the largest comes first.
        if (objects != null) mKiks.addAll(objects);
        Collections.sort(mKiks);
        Collections.reverse(mKiks);
        // A new adapter is built only when new kiks arrived or none is set yet, so an empty poll
        // keeps the current adapter and its selection. New kiks come first, so the playing row and
        // the autoplay position move down by their number.
        if (objects != null && !objects.isEmpty() || getListAdapter() == null) {
            int added = objects == null ? 0 : objects.size();
            int playing = mAdapter != null && mAdapter.mCurrentSelectedKik >= 0 ? mAdapter.mCurrentSelectedKik + added : -1;
            mAutoPlayIndex += added;
            mAdapter = new KikListAdapter(getActivity(),
                    android.R.layout.simple_list_item_activated_1,
                    android.R.id.text1,
                    mKiks);
            mAdapter.mCurrentSelectedKik = playing;
            setListAdapter(mAdapter);
            mAdapter.setOnKikSelectedListener(this);
            if (added > 0 && playing < 0) {
                if (mAutoPlay) {
                    // Autoplay goes on from the kik it is at (at first, from the oldest kik, the
                    // last row), and onCompletion keeps it going toward the newest.
                    onKikSelected(mAutoPlayIndex - 1, getView(mAutoPlayIndex - 1), mAdapter.getItem(mAutoPlayIndex - 1));
                }
            }
        }

        // Poll for new kiks again after a delay. The worker only waits: the loader is driven on the
        // main thread, and only while the screen is resumed.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) {
                            getLoaderManager().getLoader(0).onContentChanged();
                        }
                    }
                });
            }
        };

        // Each load schedules one poll 5 seconds later, and that poll's load schedules the next,
        // so fetches keep repeating every 5 seconds while the screen is resumed.
        if (isResumed()) {
            mScheduledTask = worker.schedule(task, 5, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Kik>> loader) {

    }

    /**
     * Returns the visible child for pos, or a newly built row if pos is off screen. Returns null
     * when pos is out of range.
     */
    public View getViewByPosition(int pos, ListView listView) {
        View v = null;
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos >= 0 && pos < listView.getAdapter().getCount()) {
            if (pos < firstListItemPosition || pos > lastListItemPosition) {
                v = listView.getAdapter().getView(pos, null, listView);
            } else {
                final int childIndex = pos - firstListItemPosition;
                v = listView.getChildAt(childIndex);
            }
        }
        return v;
    }

    /**
     * Returns only on-screen children. Null means the row is not visible.
     */
    public View getView(int pos) {
        View v = null;
        final int firstListItemPosition = getListView().getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + getListView().getChildCount() - 1;
        if (pos >= firstListItemPosition && pos <= lastListItemPosition) {
            final int childIndex = pos - firstListItemPosition;
            v = getListView().getChildAt(childIndex);
        }
        return v;
    }

    private AudioController mAudioController;
    CountDownTimer mCountDownTimer = null;
    Integer deployedViewIndex = -1;

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The progress timer is started only when a row is selected, and replaces the one before.
        // The max is the audio duration in ms.
        if (mAdapter.mCurrentSelectedKik >= 0) {
            KikView v = (KikView) getViewByPosition(mAdapter.mCurrentSelectedKik, getListView());

            final int duration = mAudioController.getDuration();
            v.getProgressBar().setMax(duration);
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            mCountDownTimer = new CountDownTimer(mp.getDuration(), REFRESH_TIME_INTERVAL) {
                @Override
                public void onTick(long l) {
                    // The row is looked up again on every tick, because it may scroll off screen
                    // or be rebound while playing; the progress is the time played so far.
                    KikView v = (KikView) getView(mAdapter.mCurrentSelectedKik);
                    if (v != null) {
                        v.getProgressBar().setMax(duration);
                        v.setProgress(duration - (int) l);
                    }
                }

                @Override
                public void onFinish() {
                }
            }.start();
        }
    }


    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        KikView v = (KikView) getViewByPosition(mAdapter.mCurrentSelectedKik, getListView());
        if (v != null) {
            v.setProgress(0);
            v.setIsPlaying(false);
        }

        // Clear the selection before chaining, so onKikSelected treats the next kik as a new
        // selection rather than a toggle.
        mAdapter.mCurrentSelectedKik = -1;

        // Autoplay steps back one position each time until it reaches index 0.
        if (mAutoPlay && mAutoPlayIndex > 0) {
            mAutoPlayIndex--;
            onKikSelected(mAutoPlayIndex, v, mAdapter.getItem(mAutoPlayIndex));
        }
    }

}
