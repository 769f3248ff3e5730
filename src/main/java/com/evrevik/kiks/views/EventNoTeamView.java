/*
 * Event row for events without teams. It inflates view_event_no_team into itself and shows the
 * event's name in addition to what EventView's setEvent does.
 */
package com.evrevik.kiks.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evrevik.R;
import com.evrevik.api.models.Event;

public class EventNoTeamView extends EventView {

	private TextView eventName;
	
	@Override
	public void setEvent(Event event) {
		super.setEvent(event);
		eventName.setText(event.getName());
	}
	
	public EventNoTeamView(Context context) {
		super(context);
	}
	
	public EventNoTeamView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EventNoTeamView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void init(AttributeSet attrs, int defStyle) {
		// Inflating before super.init puts the layout's children into this view before the base
		// init runs. eventName is found afterwards and must be set before setEvent is called.
		inflate(getContext(), R.layout.view_event_no_team, this);
		super.init(attrs, defStyle);
		
		TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.EventView, defStyle, 0);
		a.recycle();
		
		eventName = (TextView) findViewById(R.id.event_view_name);
	}

}
