/*
 * Row view for one kik. It inflates view_kik_item into itself, and setKik binds the poster's
 * picture and username, a short elapsed-time label and a share action. It also exposes the play
 * icon and progress bar so the caller can drive playback state. Every constructor funnels into
 * init, which must run before setKik or the progress methods because they use the children found
 * there.
 */
package com.evrevik.kiks.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrevik.R;
import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.models.Kik;
import com.evrevik.util.EvrevikImageLoader;

import java.util.Date;

public class KikView extends RelativeLayout {

	private ImageButton mShareButton;
	private ImageButton mPlayButton;
	private ImageView mUserPicture;
	private ProgressBar mProgressBar;
	private TextView mTimeTextView;
	private TextView mUsernameTextView;
	
	public void setKik(final Kik kik) {
		// Progress and the play icon are reset on every bind, so a view shown again for another
		// kik starts at zero and in the stopped state.
		mProgressBar.setProgress(0);
		EvrevikImageLoader.displayImage(getContext(), kik.getUser().getPicture(), mUserPicture);
		mUsernameTextView.setText(kik.getUser().getUsername());
		setIsPlaying(false);
		mTimeTextView.setText(elapsedTime(kik.getPosting_time()));
		
		mShareButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The share text comes from EvrevikAPI.getShareMessage and is offered through the
				// system chooser as plain text.
				String message = EvrevikAPI.getShareMessage(kik);
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				getContext().startActivity(Intent.createChooser(sharingIntent, "Share with..."));
			}
		});
	}
	
	/**
	 * Each branch divides t down to the next unit with truncating long division and stops at the
	 * first unit below its limit. For example, 90,000 ms gives 90 s and then 1 min, and 1/60 is 0,
	 * so the label is "1m". Likewise, 259,200,000 ms reaches 72 h and then 3 days, and 3/7 is 0,
	 * so the label is "3d".
	 */
	private String elapsedTime(Date d) {
		long t = System.currentTimeMillis() - d.getTime();
		String time;
		if(t / 1000 == 0) {
			time = String.format("%dms", t);
		}
		else if((t /= 1000) / 60 == 0) {
			time = String.format("%ds", t);
		}
		else if((t /= 60) / 60 == 0) {
			time = String.format("%dm", t);
		}
		else if((t /= 60) / 24 == 0) {
			time = String.format("%dh", t);
		}
		else if((t /= 24) / 7 == 0) {
			time = String.format("%dd", t);
		}
		else if((t /= 7) / 52 == 0) {
			time = String.format("%dw", t);
		}
		else {
			t /= 52;
			time = String.format("%dy", t);
		}
		return time;
	}
	
	public void setIsPlaying(boolean isPlaying) {
		// Only the icon changes; playback itself is driven by the caller.
		mPlayButton.setImageResource(isPlaying ? R.drawable.icn_stop : R.drawable.icn_play_event);
	}
	
	public ProgressBar getProgressBar() {
		return mProgressBar;
	}
	
	public void setProgress(int progress) {
		mProgressBar.setProgress(progress);
	}
	
	public int getProgress() {
		return mProgressBar.getProgress();
	}
	
	public KikView(Context context) {
		super(context);
		init(null, 0);
	}
	
	public KikView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public KikView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}
	
	/**
	 * attrs is null when the view is built from code. The layout is attached to this view before
	 * the children are looked up.
	 */
	private void init(AttributeSet attrs, int defStyle) {
		inflate(getContext(), R.layout.view_kik_item, this);
		
		TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.KikView, defStyle, 0);
		a.recycle();
		
		mShareButton = (ImageButton) findViewById(R.id.kik_button_share);
		mPlayButton = (ImageButton) findViewById(R.id.kik_button_play);
		mUserPicture = (ImageView) findViewById(R.id.kik_imageView_picture);
		mProgressBar = (ProgressBar) findViewById(R.id.kik_progressBar);
		mTimeTextView = (TextView) findViewById(R.id.kik_textView_time);
		mUsernameTextView = (TextView) findViewById(R.id.kik_textView_username);
	}

}
