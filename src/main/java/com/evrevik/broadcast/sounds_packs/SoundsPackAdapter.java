/*
 * Shows each Sound's name in a grid cell, reusing recycled cells through a ViewHolder kept in the
 * cell's tag, and hands taps on the name to the listener set by the owning grid view.
 */
package com.evrevik.broadcast.sounds_packs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrevik.R;
import com.evrevik.api.models.Sound;

import java.util.List;

public class SoundsPackAdapter extends ArrayAdapter<Sound> {

    public SoundsPackAdapter(Context context, List<Sound> data) {
        super(context, R.layout.view_sounds_pack_grid_item, data);
    }

    public SoundsPackAdapter(Context context, Sound[] data) {
        super(context, R.layout.view_sounds_pack_grid_item, data);
    }

    /**
     * Called on every tap with the tapped cell and its Sound; the click handler calls it without a
     * null check, so it has to be set before any tap.
     */
    SoundsPackGridView.OnSoundClickedListener soundClickedListener;

    public void setSoundClickedListener(SoundsPackGridView.OnSoundClickedListener listener) {
        soundClickedListener = listener;
    }

    public class ViewHolder {
        public TextView textView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Only a freshly inflated cell gets a holder; a recycled convertView already carries one
        // from its first bind.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.view_sounds_pack_grid_item, null);

            ViewHolder holder = new ViewHolder();
            holder.textView = (TextView)v.findViewById(R.id.sounds_pack_textview);

            v.setTag(holder);
        }

        // Set sound title
        Sound sound = getItem(position);

        ViewHolder holder = (ViewHolder)v.getTag();
        holder.textView.setText(sound.getName());

        // A new listener is attached on every bind, replacing the one left from the position this
        // recycled cell showed before.
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundClickedListener.onSoundClicked(v, getItem(position));
            }
        });

        return v;
    }
}
