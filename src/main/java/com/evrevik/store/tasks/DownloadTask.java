/*
 * Fetches the pack's sound list from the server, then has the user's SoundsPackManager download
 * the files, all on a background thread. An API error from either step is kept in a field and
 * shown as a dialog once back on the main thread. The store is refreshed whether the download
 * succeeded or not, when the context is a StoreActivity.
 */
package com.evrevik.store.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.controllers.SoundsController;
import com.evrevik.api.models.SoundsPack;
import com.evrevik.store.StoreActivity;
import com.evrevik.users.UserManager;

/**
 * Fetches a pack's sound list and downloads the pack off the UI thread.
 */
public class DownloadTask extends AsyncTask<SoundsPack, Void, Void> {

	private Context mContext;
	private EvrevikAPI.Exception mException;

	public DownloadTask(Context context) {
		mContext = context;
	}

	@Override
	protected Void doInBackground(SoundsPack... soundsPacks) {
		try {
			SoundsPack soundsPack = soundsPacks[0];
			// The sounds must be set first, because the manager's download walks the pack's sound
			// list.
			soundsPack.setSounds(SoundsController.getAll(soundsPack));
			UserManager.getInstance().getSoundsPackManager().download(soundsPack);
		} catch (EvrevikAPI.Exception exception) {
			mException = exception;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);

		if (mException != null) {
			new AlertDialog.Builder(mContext)
					.setMessage(mException.getMessage())
					.setTitle(android.R.string.dialog_alert_title)
					.create()
					.show();
		}

		if (mContext instanceof StoreActivity) {
			((StoreActivity) mContext).onSoundsPacksChanged();
		}
	}
}
