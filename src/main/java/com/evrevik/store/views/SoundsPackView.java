/*
 * Inflates view_sounds_pack_item into itself and binds a pack's name, icon and price to it, with
 * the icon fetched through EvrevikImageLoader. The buy button is exposed so the owner can attach
 * its own handling.
 */
package com.evrevik.store.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrevik.R;
import com.evrevik.api.models.SoundsPack;
import com.evrevik.util.EvrevikImageLoader;

/**
 * Store row for a sounds pack: icon, name and the price on the buy button, which a "downloaded"
 * mark replaces once the pack is on the device.
 */
public class SoundsPackView extends RelativeLayout {

	private TextView mName;
	private ImageView mLogo;
	private Button mBuyButton;

	public void setSoundsPack(SoundsPack soundsPack) {
		mName.setText(soundsPack.getName());
		EvrevikImageLoader.displayImage(getContext(), soundsPack.getIconURL(), mLogo);
		// A price of 30 reads "30 points"; %d needs getPrice to return an integral number.
		mBuyButton.setText(String.format("%d points", soundsPack.getPrice()));
	}

	public Button getBuyingButton() {
		return mBuyButton;
	}

	public SoundsPackView(Context context) {
		super(context);
		init(null, 0);
	}

	public SoundsPackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public SoundsPackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * Each constructor calls this, so all three child views are set before setSoundsPack can use
	 * them.
	 */
	private void init(AttributeSet attrs, int defStyle) {
		inflate(getContext(), R.layout.view_sounds_pack_item, this);

		mName = (TextView) findViewById(R.id.sounds_pack_name);
		mLogo = (ImageView) findViewById(R.id.sounds_pack_logo);
		mBuyButton = (Button) findViewById(R.id.sounds_pack_buy_button);
	}
}
