/*
 * Grid page for recent sounds that shows the shared SoundsPackRecentManager list and takes
 * recorded taps through SoundsPackRecents.
 */
package com.evrevik.broadcast.sounds_packs;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.evrevik.R;
import com.evrevik.api.models.Sound;
import com.evrevik.api.models.SoundsPack;

public class SoundsPackRecentsGridView extends SoundsPackGridView implements SoundsPackRecents {
    SoundsPackAdapter mAdapter;

    public SoundsPackRecentsGridView(Context context, SoundsPack soundsPack, SoundsPackRecents recents, SoundsPacksFragment soundsPacksFragment) {
        super(context, soundsPack, recents, soundsPacksFragment);
        SoundsPackRecentManager recentManager = SoundsPackRecentManager.getInstance(rootView.getContext());
        // The base constructor left an empty grid; this adapter is built over the recent manager
        // list itself, so the grid shows the live list and sees each push.
        mAdapter = new SoundsPackAdapter(rootView.getContext(), recentManager);
        // Taps here only go to the outer listener, so picking a recent sound does not move it to
        // the front.
        mAdapter.setSoundClickedListener(new OnSoundClickedListener() {
            @Override
            public void onSoundClicked(View view, Sound sound) {

                if (onSoundClicked != null) {
                    onSoundClicked.onSoundClicked(view, sound);
                }
            }
        });

        GridView gridView = (GridView)rootView.findViewById(R.id.SoundsPack_GridView);
        gridView.setAdapter(mAdapter);
    }

    @Override
    public void addRecentSound(Context context, Sound sound) {
        SoundsPackRecentManager recents = SoundsPackRecentManager.getInstance(context);
        recents.push(sound);
        // The adapter shares the pushed list, so a change notice is enough to redraw it in the new
        // order.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }


}
