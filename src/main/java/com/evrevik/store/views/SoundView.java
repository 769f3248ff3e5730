/*
 * Inflates view_sound_item into itself and keeps its icon and name views. A grid adapter can then
 * set a sound's name and reach the icon to change it.
 */
package com.evrevik.store.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrevik.R;
import com.evrevik.api.models.Sound;

/**
 * Grid cell for a sound of the pack detail: its name and a play/stop icon.
 */
public class SoundView extends RelativeLayout {

	private ImageView mImageView;
	private TextView mName;

	public void setSound(Sound sound) {
		mName.setText(sound.getName());
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public SoundView(Context context) {
		super(context);
		// Every constructor ends in init, so the child views are found whether the view is built
		// in code or from XML.
		init(null, 0);
	}

	public SoundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public SoundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		// Inflating with this view as root adds the layout's views as its children.
		inflate(getContext(), R.layout.view_sound_item, this);

		mImageView = (ImageView) findViewById(R.id.sound_icon);
		mName = (TextView) findViewById(R.id.sound_name);
	}
}
