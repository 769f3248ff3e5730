/*
 * Adapts a list of kiks into KikView rows, at most one of which is drawn as playing: the row at
 * mCurrentSelectedKik. KikListFragment sets that index directly and registers itself as the
 * listener. getView binds each kik, marks the playing row and wires the row's play button to
 * report the position, button and kik to the listener.
 */
package com.evrevik.kiks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evrevik.R;
import com.evrevik.api.models.Kik;
import com.evrevik.kiks.views.KikView;

import java.util.List;

public class KikListAdapter extends ArrayAdapter<Kik> {

    /**
     * Row shown as playing, or -1 for none; KikListFragment writes it directly and shifts it when
     * new kiks are put in front.
     */
    int mCurrentSelectedKik = -1;
    /**
     * Null until setOnKikSelectedListener is called; play taps are ignored while it is null.
     */
    private OnKikSelectedListener onKikSelectedListener = null;

    public KikListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        init(context);
    }

    public KikListAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        init(context);
    }

    public KikListAdapter(Context context, int resource, int textViewResourceId, List<Kik> objects) {
        super(context, resource, textViewResourceId, objects);
        init(context);
    }

    public KikListAdapter(Context context, int resource, int textViewResourceId, Kik[] objects) {
        super(context, resource, textViewResourceId, objects);
        init(context);
    }

    public KikListAdapter(Context context, int textViewResourceId, List<Kik> objects) {
        super(context, textViewResourceId, objects);
        init(context);
    }

    public KikListAdapter(Context context, int textViewResourceId, Kik[] objects) {
        super(context, textViewResourceId, objects);
        init(context);
    }

    private void init(Context context) {
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // There is only one view type, so any recycled view is a KikView.
        KikView kikView = (KikView) convertView;
        if (kikView == null) {
            kikView = new KikView(getContext());
        }

        final Kik kik = getItem(position);
        kikView.setKik(kik);
        // Set on every bind, so a recycled row that showed playing is cleared when it now shows
        // another position.
        kikView.setIsPlaying(mCurrentSelectedKik == position);

        // The listener is replaced on every bind and captures this row's position and kik.
        kikView.findViewById(R.id.kik_button_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onKikSelectedListener != null) {
                    // The view passed is the tapped play button, not the whole row.
                    onKikSelectedListener.onKikSelected(position, v, kik);
                }
            }
        });

        return kikView;
    }

    public interface OnKikSelectedListener {
        void onKikSelected(int position, View view, Kik kik);
    }

    /**
     * Holds a single listener; a later call replaces it, and null turns taps off.
     */
    public void setOnKikSelectedListener(OnKikSelectedListener onKikSelectedListener) {
        this.onKikSelectedListener = onKikSelectedListener;
    }
}
