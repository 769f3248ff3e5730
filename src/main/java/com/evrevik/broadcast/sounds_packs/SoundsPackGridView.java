/*
 * Wraps a GridView of one pack's sounds and serves as the loader callback that fills it. The
 * constructor shows the pack's sounds at once if it has them, starts a SoundsLoader when the list
 * is empty or missing, and shows an empty grid for a null pack. Each tap goes first to the
 * listener set by setOnSoundClicked and then to the SoundsPackRecents given at construction. When
 * loading finishes, the sounds are stored on the pack and a fresh adapter replaces the empty one.
 */
package com.evrevik.broadcast.sounds_packs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.evrevik.R;
import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.loaders.SoundsLoader;
import com.evrevik.api.models.Sound;
import com.evrevik.api.models.SoundsPack;

import java.util.ArrayList;
import java.util.List;

public class SoundsPackGridView implements LoaderManager.LoaderCallbacks<List<Sound>> {
    public GridView rootView;
    SoundsPackRecents mRecents;
    SoundsPack mSoundsPack;
    List<Sound> mData;
    Fragment mSoundsPacksFragment;
    /**
     * The tap wrappers read this field at tap time, so a listener set after construction still
     * takes effect.
     */
    OnSoundClickedListener onSoundClicked;

    public interface OnSoundClickedListener {
        public void onSoundClicked(View v, Sound sound);
    }

    public SoundsPackGridView(Context context, SoundsPack soundsPack, SoundsPackRecents recents, Fragment fragment) {
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSoundsPacksFragment = fragment;
        rootView = (GridView) inflater.inflate(R.layout.view_sounds_pack_grid, null);
        mSoundsPack = soundsPack;

        setRecents(recents);

        GridView gridView = (GridView)rootView.findViewById(R.id.SoundsPack_GridView);
        if (soundsPack == null) {
            mData = new ArrayList<>();
        } else if (soundsPack.getSounds() == null || soundsPack.getSounds().isEmpty()) {
            mData = new ArrayList<>();
            // Loader ids are the pack id plus 10, so pack 3 uses loader 13 and no pack with id 0
            // or above collides with loader 0, which the fragment uses for its pack list;
            // forceLoad starts the fetch.
            fragment.getLoaderManager().initLoader(soundsPack.getId().intValue() + 10, null, this).forceLoad();
        } else {
            mData = soundsPack.getSounds();
        }

        SoundsPackAdapter adapter = new SoundsPackAdapter(rootView.getContext(), mData);
        // Forwards to the outer listener, then records the sound through mRecents; either step is
        // skipped when its target is null.
        adapter.setSoundClickedListener(new OnSoundClickedListener() {
            @Override
            public void onSoundClicked(View view, Sound sound) {
                if (onSoundClicked != null) {
                    onSoundClicked.onSoundClicked(view, sound);
                }

                if (mRecents != null) {
                    mRecents.addRecentSound(rootView.getContext(), sound);
                }
            }
        });

        gridView.setAdapter(adapter);
    }
    private void setRecents(SoundsPackRecents recents) {
        mRecents = recents;
    }

    @Override
    public Loader<List<Sound>> onCreateLoader(int id, Bundle args) {
        return new SoundsLoader(mSoundsPacksFragment.getActivity(), mSoundsPack);
    }

    public void setOnSoundClicked(OnSoundClickedListener onSoundClicked) {
        this.onSoundClicked = onSoundClicked;
    }

    @Override
    public void onLoadFinished(Loader<List<Sound>> loader, List<Sound> items) {
        EvrevikAPI.Exception exception = ((SoundsLoader)loader).getException();

        if (exception != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mSoundsPacksFragment.getActivity());
            builder.setMessage(exception.getMessage())
                    .setTitle(android.R.string.dialog_alert_title)
                    .create()
                    .show();
            return;
        }

        // An empty or null result leaves the grid empty and the pack unchanged.
        if (items == null || items.isEmpty()) {
            return;
        }

        // Storing the sounds on the pack lets a grid built later for the same pack show them
        // without a loader.
        mSoundsPack.setSounds(items);
        mData = mSoundsPack.getSounds();
        GridView gridView = (GridView)rootView.findViewById(R.id.SoundsPack_GridView);

        // The old adapter still holds the earlier empty list, so a new adapter with the same tap
        // wiring is set rather than notifying the old one.
        SoundsPackAdapter adapter = new SoundsPackAdapter(rootView.getContext(), mData);
        adapter.setSoundClickedListener(new OnSoundClickedListener() {
            @Override
            public void onSoundClicked(View view, Sound sound) {
                if (onSoundClicked != null) {
                    onSoundClicked.onSoundClicked(view, sound);
                }

                if (mRecents != null) {
                    mRecents.addRecentSound(rootView.getContext(), sound);
                }
            }
        });

        gridView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<List<Sound>> loader) {

    }
}
