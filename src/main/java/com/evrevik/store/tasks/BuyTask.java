/*
 * Buys a pack on a background thread and then chains a DownloadTask for the pack that the server
 * returns. doInBackground keeps any API error in a field, and onPostExecute shows it as a dialog
 * on the main thread. A failed buy refreshes the store directly. A successful buy leaves that
 * refresh to the download.
 */
package com.evrevik.store.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.controllers.SoundsPackController;
import com.evrevik.api.models.SoundsPack;
import com.evrevik.store.StoreActivity;
import com.evrevik.users.UserManager;

/**
 * Buys a pack for the logged-in user off the UI thread, then downloads it.
 */
public class BuyTask extends AsyncTask<SoundsPack, Void, SoundsPack> {

	private Activity mActivity;
	private EvrevikAPI.Exception mException;

	public BuyTask(Activity activity) {
		mActivity = activity;
	}

	@Override
	protected SoundsPack doInBackground(SoundsPack... soundsPacks) {
		try {
			return SoundsPackController.buy(soundsPacks[0], UserManager.getInstance().getUser());
		} catch (EvrevikAPI.Exception exception) {
			mException = exception;
		}
		// Null tells onPostExecute that the buy failed.
		return null;
	}

	@Override
	protected void onPostExecute(SoundsPack bought) {
		super.onPostExecute(bought);

		if (mException != null) {
			new AlertDialog.Builder(mActivity)
					.setMessage(mException.getMessage())
					.setTitle(android.R.string.dialog_alert_title)
					.create()
					.show();
		}

		// Only a StoreActivity is refreshed; any other host gets just the error dialog.
		if (bought != null) {
			new DownloadTask(mActivity).execute(bought);
		} else if (mActivity instanceof StoreActivity) {
			((StoreActivity) mActivity).onSoundsPacksChanged();
		}
	}
}
