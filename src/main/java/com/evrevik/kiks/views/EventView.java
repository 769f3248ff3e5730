package com.evrevik.kiks.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrevik.api.models.Event;
import com.evrevik.R;

import java.text.SimpleDateFormat;

/**
 * Base of the event views: the subclass inflates its layout in init, then this class binds the
 * kiks count and the start time found in it.
 */
public class EventView extends RelativeLayout {

	private TextView mKiksCount;
	private TextView mTime;

	public EventView(Context context) {
		super(context);
		init(null, 0);
	}

	public EventView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public EventView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	protected void init(AttributeSet attrs, int defStyle) {
		mKiksCount = (TextView) findViewById(R.id.event_kiks_count);
		mTime = (TextView) findViewById(R.id.event_time);
	}

	public void setEvent(Event event) {
		mKiksCount.setText(String.format("%d", event.getKiks_count()));
		mTime.setText(event.getStart_time() == null ? ""
				: new SimpleDateFormat("d MMM HH:mm").format(event.getStart_time()));
	}
}
