/*
 * Event row for two-team events. It inflates view_event_two_teams into itself, and setEvent shows
 * each team's name and loads each team's logo through EvrevikImageLoader.
 */
package com.evrevik.kiks.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevik.R;
import com.evrevik.api.models.Event;
import com.evrevik.util.EvrevikImageLoader;

public class EventTeamsView extends EventView {
	
	ImageView team1Picture;
	TextView team1Name;
	ImageView team2Picture;
	TextView team2Name;
	
	@Override
	public void setEvent(Event event) {
		// Both getTeam1 and getTeam2 are dereferenced here, so the event must carry both teams.
		super.setEvent(event);
		EvrevikImageLoader.displayImage(getContext(), event.getTeam1().getLogo_url(), team1Picture);
		team1Name.setText(event.getTeam1().getName());
		
		EvrevikImageLoader.displayImage(getContext(), event.getTeam2().getLogo_url(), team2Picture);
		team2Name.setText(event.getTeam2().getName());
	}
	
	public EventTeamsView(Context context) {
		super(context);
	}
	
	public EventTeamsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EventTeamsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void init(AttributeSet attrs, int defStyle) {
		// The four team views are looked up right after inflating and before super.init, so they
		// are set whatever the base init does next.
		inflate(getContext(), R.layout.view_event_two_teams, this);
		
		team1Picture = (ImageView) findViewById(R.id.event_team1_picture);
		team1Name = (TextView) findViewById(R.id.event_team1_name);
		
		team2Picture = (ImageView) findViewById(R.id.event_team2_picture);
		team2Name = (TextView) findViewById(R.id.event_team2_name);
		
		super.init(attrs, defStyle);
		
		TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.EventView, defStyle, 0);
		a.recycle();
	}

}
