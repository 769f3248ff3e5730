/*
 * Shows one event in an EventView, choosing the two-team layout or the no-team layout, with an
 * optional detail area. newInstance packs the event and a show-details flag into the fragment
 * arguments, and onCreate reads them back into fields. onCreateView picks the layout from mEvent,
 * so onCreate must have set it first. onViewCreated then binds the event, hides the autoplay
 * button and shows or hides the detail container.
 */
package com.evrevik.kiks;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrevik.R;
import com.evrevik.api.models.Event;
import com.evrevik.kiks.views.EventView;

public class EventFragment extends Fragment {
    // The fragment argument holding the event this fragment displays.
    private static final String ARG_EVENT = "event";
    /**
     * Argument key for whether the detail container is shown; onCreate reads it with a default of
     * true.
     */
    private static final String ARG_DETAILS = "details";
    private Event mEvent;

    /**
     * Starts true, so details are shown when the fragment has no arguments, since onCreate only
     * overwrites it when arguments exist.
     */
    private Boolean mShouldShowDetails = true;

    /**
     * Returns a new instance of this fragment for the given event.
     */
    public static EventFragment newInstance(Event event, Boolean shouldShowDetails) {
        // The event and flag travel as arguments so the fragment manager can recreate the fragment
        // with the same values after a configuration change.
        EventFragment fragment = new EventFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_EVENT, event);
        args.putBoolean(ARG_DETAILS, shouldShowDetails);
        fragment.setArguments(args);
        return fragment;
    }

    public EventFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mEvent = getArguments().getParcelable(ARG_EVENT);
            mShouldShowDetails = getArguments().getBoolean(ARG_DETAILS, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both teams must be set for the two-team layout; team1 set with team2 null gives the
        // no-team layout, the same test EventListAdapter uses to pick its row type.
        if (mEvent.getTeam1() != null && mEvent.getTeam2() != null) {
            return inflater.inflate(R.layout.fragment_event_two_teams, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_event_no_team, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both layouts must hold an EventView with id team_view, or this cast and the bind below
        // fail.
        final EventView eventView = (EventView) view.findViewById(R.id.team_view);
        eventView.setEvent(mEvent);
        ImageButton autoplayButton = (ImageButton) view.findViewById(R.id.event_autoplay_button);
        // Here the autoplay button is always hidden; in the list rows the adapter wires it to
        // start autoplay.
        autoplayButton.setVisibility(View.GONE);
        if (!mShouldShowDetails) {
            view.findViewById(R.id.event_detail_container).setVisibility(View.GONE);
        } else {
            // When details are shown, the kik count and time texts are also set to white.
            view.findViewById(R.id.event_detail_container).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.event_kiks_count)).setTextColor(getResources().getColor(R.color.white));
            ((TextView)view.findViewById(R.id.event_time)).setTextColor(getResources().getColor(R.color.white));
        }
    }
}
