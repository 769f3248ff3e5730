/*
 * Renders the navigation drawer list, whose items are NavigationDrawerType subclasses, each mapped
 * to one of five row layouts. getView asks getItemViewType for the item's class and then hands off
 * to a per-type builder, which inflates or reuses a row and fills its text. The ListView uses the
 * same type numbers to recycle rows only between rows of the same kind. Badge counts come from
 * shared static state rather than from the items: the live model's event count and
 * NavigationDrawerFragment.newSoundsPacksCount. Observer registration does nothing, so a row shows
 * new data only when the list redraws it for its own reasons.
 */
package com.evrevik.menu;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrevik.R;
import com.evrevik.api.models.Sport;
import com.evrevik.menu.types.Live;
import com.evrevik.menu.types.Log;
import com.evrevik.menu.types.Spacer;
import com.evrevik.menu.types.Store;

import java.util.List;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerType> {

    /**
     * Row type ids returned by getItemViewType; recycling needs each id to lie in 0 to
     * getViewTypeCount()-1, so they run 0 to 4 and getViewTypeCount returns 5.
     */
    private class ViewType {
        private static final int LIVE = 0;
        private static final int SPORT = 1;
        private static final int STORE = 2;
        private static final int LOG = 3;
        private static final int SPACER = 4;
    }

    /**
     * Holds the name TextView of a sport row in the row's tag, so a recycled row skips
     * findViewById.
     */
    private class SportViewHolder {
        TextView sportNameTextView;
    }

	private List<Sport> mSports;

    public NavigationDrawerAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public NavigationDrawerAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public NavigationDrawerAdapter(Context context, int textViewResourceId, NavigationDrawerType[] objects) {
        super(context, textViewResourceId, objects);
    }

    public NavigationDrawerAdapter(Context context, int resource, int textViewResourceId, NavigationDrawerType[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public NavigationDrawerAdapter(Context context, int textViewResourceId, List<NavigationDrawerType> objects) {
        super(context, textViewResourceId, objects);
    }

    public NavigationDrawerAdapter(Context context, int resource, int textViewResourceId, List<NavigationDrawerType> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * Because no observer is ever kept, add, remove or clear change the backing list without the
     * ListView being told.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        /**
         * Override this method to do nothing,
         * so no observer is notified by notifyDataSetChanged()
         */
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        /**
         * Override this method to do nothing
         */
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The ListView passes back only a convertView it created for the same type id, so each
        // builder gets either null or a row of its own layout.
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case ViewType.LIVE:
                convertView = getLiveView(position, convertView, parent);
                break;
            case ViewType.SPACER:
                convertView = getSpacerView(position, convertView, parent);
                break;
            case ViewType.STORE:
                convertView = getStoreView(position, convertView, parent);
                break;
            case ViewType.SPORT:
                convertView = getSportView(position, convertView, parent);
                break;
            case ViewType.LOG:
                convertView = getLogView(position, convertView, parent);
                break;
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Spacer rows cannot be clicked or selected; every other row type is enabled.
        return getItemViewType(position) != ViewType.SPACER;
    }

    @Override
    public int getItemViewType(int position) {
        NavigationDrawerType item = getItem(position);
        // Live is tested before Sport because Live extends types.Sport. In the other order a Live
        // item would be classed SPORT and drawn by getSportView.
        if (item instanceof Live)
            return ViewType.LIVE;
        if (item instanceof com.evrevik.menu.types.Sport)
            return ViewType.SPORT;
        if (item instanceof Store)
            return ViewType.STORE;
        if (item instanceof Log)
            return ViewType.LOG;
        if (item instanceof Spacer)
            return ViewType.SPACER;
        // Any item of another class ends in this exception, so the list may hold only these five
        // classes.
        throw new IllegalStateException(String.format("NavigationDrawerAdapter should only contains items of types {Live, Sport, Store, Log} but got '%s'",
                getItem(position).getClass().toString()));
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of ViewType ids, or the list's recycler would receive an
        // out-of-range type.
        return 5;
    }

    public View getLiveView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates a new row on every call without reusing convertView.
        View rowView = inflater.inflate(R.layout.view_menu_live_item, parent, false);

        TextView textView = (TextView) rowView.findViewById(R.id.sounds_pack_name);
        textView.setText(getItem(position).getName(getContext()));

        // The badge count is read from the shared Sport.live model, not from the Live item's own
        // field.
        com.evrevik.api.models.Sport sport = com.evrevik.api.models.Sport.live;
        // The count is printed as a plain decimal, e.g. 12 becomes "12".
        String liveEvents = String.format("%d", sport.getEventsCount());
        ((TextView) rowView.findViewById(R.id.menu_live_notifications)).setText(liveEvents);

        return rowView;
    }

    public View getSportView(int position, View convertView, ViewGroup parent) {
        SportViewHolder holder;

        // The first time a row is created it gets a holder in its tag; on later reuse the tag
        // supplies the TextView directly.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.view_menu_sport_item, parent, false);

            TextView textView = (TextView) convertView.findViewById(R.id.sounds_pack_name);

            holder = new SportViewHolder();
            holder.sportNameTextView = textView;

            convertView.setTag(holder);
        } else {
            holder = (SportViewHolder) convertView.getTag();
        }

        // The cast holds because getItemViewType sends only non-Live types.Sport items here.
        Sport sport = ((com.evrevik.menu.types.Sport) getItem(position)).getSport();
        holder.sportNameTextView.setText(sport.getName());

        return convertView;
    }

    public View getStoreView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_menu_store_item, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.sounds_pack_name);
        textView.setText(getItem(position).getName(getContext()));

        TextView notificationsTextView = (TextView) convertView.findViewById(R.id.menu_store_notifications);
        // Read each time the row is built, so the badge shows whatever the fragment last stored: 0
        // hides it, 3 shows "3".
        Integer newCount = NavigationDrawerFragment.newSoundsPacksCount;
        notificationsTextView.setText(String.format("%d", newCount));
        notificationsTextView.setVisibility(newCount == 0 ? View.GONE : View.VISIBLE);

        return convertView;
    }

    public View getLogView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_menu_login_item, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.sounds_pack_name);
        // Log.getName picks the login or logout title from the login state at bind time.
        textView.setText(getItem(position).getName(getContext()));

        return convertView;
    }

    public View getSpacerView(int position, View convertView, ViewGroup parent) {
        // A spacer has no data, so a recycled row is returned unchanged.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_menu_spacer_item, parent, false);
        }
        return convertView;
    }
}
