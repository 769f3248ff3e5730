/*
 * Shows the sounds of one pack in a grid and starts or stops their playback through the shared
 * AudioController. newInstance stores the pack as a parcelable argument, and onCreate reads it
 * back. onViewCreated then builds a SoundsPackGridView around the pack, puts its grid into the
 * layout frame, registers this fragment for sound and cell taps, and starts a loader. That
 * loader's onLoadFinished reports any API error, toggles the empty view and installs the adapter.
 * onResume and onPause attach and detach this fragment as the controller's completion and prepared
 * listener, and the activated grid position survives recreation through the saved state bundle.
 */
package com.evrevik.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevik.R;
import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.loaders.SoundsLoader;
import com.evrevik.api.models.Sound;
import com.evrevik.api.models.SoundsPack;
import com.evrevik.audio.AudioController;
import com.evrevik.broadcast.sounds_packs.SoundsPackGridView;
import com.evrevik.store.views.SoundView;

import java.util.List;

public class SoundsPackDetailFragment extends Fragment
                implements LoaderManager.LoaderCallbacks<List<Sound>>,
                        MediaPlayer.OnBufferingUpdateListener,
                        MediaPlayer.OnCompletionListener,
                        MediaPlayer.OnPreparedListener,
                        AdapterView.OnItemClickListener,
                        SoundsPackGridView.OnSoundClickedListener {

    /**
     * Bundle key under which newInstance stores the pack; onCreate reads it back with the same
     * key.
     */
    public static final String ARG_SOUNDS_PACK = "sounds_pack";

    private GridView mGridView;
    private SoundsPack mSoundsPack;
    /**
     * Host activity callbacks; holds the no-op sDummyCallbacks while detached so it is never null.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Last position passed to setActivatedPosition; INVALID_POSITION means none, and
     * onSaveInstanceState then writes nothing.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private ListAdapter mListAdapter;
    private AudioController mAudioController;

    /**
     * Sound most recently started by onSoundClicked, compared with equals to decide whether a tap
     * stops playback or starts a new sound.
     */
    private Sound playingSound;

    public GridView getGridView() {
        return mGridView;
    }

    public void setGridView(GridView gridView) {
        this.mGridView = gridView;
    }

    public ListAdapter getListAdapter() {
        return mListAdapter;
    }

    /**
     * Needs mGridView, which is assigned in onViewCreated; calling this before then throws a
     * NullPointerException.
     */
    public void setListAdapter(ListAdapter listAdapter) {
        mListAdapter = listAdapter;
        mGridView.setAdapter(mListAdapter);
    }

    public interface Callbacks {
        void onItemSelected(Sound sound);
    }

    /**
     * No-op implementation shared by all instances, so mCallbacks can be invoked before onAttach
     * and after onDetach without a null check.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(Sound sound) {
        }
    };

    /**
     * Create instances through this method: onCreate calls getArguments(), and onViewCreated needs
     * the pack stored here.
     */
    public static SoundsPackDetailFragment newInstance(SoundsPack soundsPack) {
        SoundsPackDetailFragment myFragment = new SoundsPackDetailFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_SOUNDS_PACK, soundsPack);
        myFragment.setArguments(args);

        return myFragment;
    }


    public SoundsPackDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the key mSoundsPack stays null, and onViewCreated then fails when it reads the
        // pack id.
        if (getArguments().containsKey(ARG_SOUNDS_PACK)) {
            mSoundsPack = getArguments().getParcelable(ARG_SOUNDS_PACK);
        }

        // The controller is a shared singleton, so the playback calls below reach the same
        // instance as AudioController.getInstance().
        mAudioController = AudioController.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_soundspack_detail, container, false);
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; onPause sets both listeners back to null before the
        // fragment stops.
        AudioController.getInstance().setOnCompletionListener(this);
        AudioController.getInstance().setOnPreparedListener(this);
    }

    @Override
    public void onPause() {
        AudioController.getInstance().setOnCompletionListener(null);
        AudioController.getInstance().setOnPreparedListener(null);
        super.onPause();
    }

    //
    //Media Player Listeners
    //

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public Loader<List<Sound>> onCreateLoader(int id, Bundle args) {
        // The loader fetches the sounds of the pack read in onCreate; id and args are not used.
        return new SoundsLoader(getActivity(), mSoundsPack);
    }

    @Override
    public void onLoadFinished(Loader<List<Sound>> loader, List<Sound> sounds) {

        // The cast holds because onCreateLoader only creates SoundsLoader instances. An error is
        // shown in a dialog, but the adapter below is still replaced with whatever list arrived.
        EvrevikAPI.Exception exception = ((SoundsLoader)loader).getException();

        if (exception != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(exception.getMessage())
                    .setTitle(android.R.string.dialog_alert_title);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        // The empty view is shown when the list is null or has no items, as after a failed load,
        // and hidden otherwise.
        emptyView.setVisibility(sounds == null || sounds.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter is built for each load result; setListAdapter also hands it to the grid.
        setListAdapter(new SoundsPackDetailAdapter(getActivity(), android.R.layout.simple_list_item_activated_1, android.R.id.text1, sounds));
    }


    @Override
    public void onLoaderReset(Loader<List<Sound>> loader) {

    }

    @Override
    public void onSoundClicked(View item, Sound sound) {

        TextView textView = (TextView)item.findViewById(R.id.sounds_pack_textview);
        // Stops only when something is playing and the tapped sound equals the one started last;
        // any other tap starts the tapped sound and shows the pause icon. Example: tapping A plays
        // A, tapping A again stops it, and tapping B while A plays starts B.
        if (AudioController.getInstance().isPlaying() && sound.equals(playingSound)) {
            Drawable image = getResources().getDrawable(android.R.drawable.ic_media_play);
            textView.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
            AudioController.getInstance().stopPlaying();
        } else {
            playingSound = sound;
            Drawable image = getResources().getDrawable(android.R.drawable.ic_media_pause);
            textView.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
            AudioController.getInstance().play(playingSound);
        }
    }

    /**
     * Assigned in onViewCreated before the loader starts, so onLoadFinished can toggle it.
     */
    private View emptyView;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FrameLayout listFrame = (FrameLayout)view.findViewById(R.id.fragment_soundspack_detail_list_frame);
        // Only the wrapper's rootView grid is kept by this fragment and placed inside the list
        // frame.
        SoundsPackGridView soundsPackGridView = new SoundsPackGridView(this.getActivity(), mSoundsPack, null, this);
        mGridView = soundsPackGridView.rootView;
        listFrame.addView(mGridView);
        soundsPackGridView.setOnSoundClicked(this);
        // Cell taps go to onItemClick, separately from the wrapper's sound-click callback.
        mGridView.setOnItemClickListener(this);

        // Set empty view if list is empty
        emptyView = view.findViewById(android.R.id.empty);
        // Hidden until the first load result decides whether the list is empty. The loader id is
        // the pack id plus 10, so pack 5 uses id 15.
        emptyView.setVisibility(View.GONE);
        // The grid's own loader id: this fragment's callbacks take over the load the grid started.
        getLoaderManager().initLoader(mSoundsPack.getId().intValue() + 10, null, this).forceLoad();

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // Needs mGridView, assigned above, because setActivatedPosition checks the item on the
            // grid.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement Callbacks; any other activity makes attaching fail with
        // IllegalStateException.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

        // The tapped item is read from the current adapter, which exists only once a load has
        // finished.
        Sound sound = (Sound)getListAdapter().getItem(position);

        // Toggles on the controller's global playing state alone. While any sound plays, a tap on
        // any cell stops playback and shows the play icon on that cell. Otherwise the tapped sound
        // starts and its cell shows the stop icon. The view must be a SoundView for the icon
        // casts.
        if (!mAudioController.isPlaying()) {
            mAudioController.play(sound);
            ((SoundView) view).getImageView().setImageResource(R.drawable.icn_stop);
        } else {
            mAudioController.stopPlaying();
            ((SoundView) view).getImageView().setImageResource(R.drawable.icn_play_event);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // CHOICE_MODE_SINGLE lets the grid keep one item checked, which setActivatedPosition
        // relies on; CHOICE_MODE_NONE disables checking.
        getGridView().setChoiceMode(activateOnItemClick
                ? GridView.CHOICE_MODE_SINGLE
                : GridView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        // INVALID_POSITION unchecks the previously activated item; any other value checks that
        // item. The value is then remembered for onSaveInstanceState.
        if (position == ListView.INVALID_POSITION) {
            getGridView().setItemChecked(mActivatedPosition, false);
        } else {
            getGridView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
}
