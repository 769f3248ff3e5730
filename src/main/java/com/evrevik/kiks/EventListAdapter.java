/*
 * Adapts a list of events into rows, each one of two EventView subclasses. getViewTypeCount and
 * getItemViewType tell the ListView there are two kinds of row. Recycled views then only come back
 * for a row of the same kind, so getView can cast and rebind them. Each bind sets the event, an
 * alternating background and an autoplay button that opens KikListActivity.
 */
package com.evrevik.kiks;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import com.evrevik.R;
import com.evrevik.api.models.Event;
import com.evrevik.kiks.views.EventNoTeamView;
import com.evrevik.kiks.views.EventTeamsView;
import com.evrevik.kiks.views.EventView;

import java.util.List;

public class EventListAdapter extends ArrayAdapter<Event> {

    /**
     * View type ids must lie in 0 to getViewTypeCount() - 1, which these two values fill.
     */
    private static final int VIEW_TYPE_TEAMS = 0;
    private static final int VIEW_TYPE_NO_TEAM = 1;

    private void init(Context context) {
    }

    public EventListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        init(context);
    }

    public EventListAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        init(context);
    }

    public EventListAdapter(Context context, int textViewResourceId, Event[] objects) {
        super(context, textViewResourceId, objects);
        init(context);
    }

    public EventListAdapter(Context context, int resource, int textViewResourceId, Event[] objects) {
        super(context, resource, textViewResourceId, objects);
        init(context);
    }

    public EventListAdapter(Context context, int textViewResourceId, List<Event> objects) {
        super(context, textViewResourceId, objects);
        init(context);
    }

    public EventListAdapter(Context context, int resource, int textViewResourceId, List<Event> objects) {
        super(context, resource, textViewResourceId, objects);
        init(context);
    }

    @Override
    public int getViewTypeCount() {
        // Two, one per type constant; the ListView keeps a separate recycle pool for each type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Event event = getItem(position);
        // Team events need both teams; one missing team, for example team2 null, gives
        // VIEW_TYPE_NO_TEAM.
        if (event.getTeam1() != null && event.getTeam2() != null) {
            return VIEW_TYPE_TEAMS;
        } else {
            return VIEW_TYPE_NO_TEAM;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view comes from the pool of this position's type, so it is already the right
        // subclass; only a null convertView creates a new one.
        EventView eventView = (EventView) convertView;
        if (eventView == null) {
            switch (getItemViewType(position)) {
                case VIEW_TYPE_TEAMS:
                    eventView = new EventTeamsView(getContext());
                    break;
                case VIEW_TYPE_NO_TEAM:
                    eventView =  new EventNoTeamView(getContext());
                    break;
                default:
                    // Reached only if getItemViewType returns something other than the two
                    // constants.
                    throw new IllegalStateException("Unrecognized view type");
            }
        }

        final Event event = getItem(position);
        eventView.setEvent(event);
        // Rows alternate by parity: positions 0 and 2 get the semi-transparent white, 1 and 3 the
        // transparent white. The colour is set on every bind, since a recycled view may carry the
        // other one.
        eventView.setBackgroundColor(getContext().getResources().getColor(position % 2 == 0 ? R.color.white_semi_transparent : R.color.white_transparent));

        ImageButton autoplayButton = (ImageButton) eventView.findViewById(R.id.event_autoplay_button);
        // The listener is replaced on every bind and captures this position's event, so a recycled
        // row opens the event it now shows. The intent adds autoplay true alongside the event.
        autoplayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventListAdapter.this.getContext().startActivity(
                        new Intent(EventListAdapter.this.getContext(), KikListActivity.class)
                                .putExtra("autoplay", true)
                                .putExtra("event", event));
            }
        });
        return eventView;
    }
}
