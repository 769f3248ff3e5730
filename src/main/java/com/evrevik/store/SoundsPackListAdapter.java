/*
 * Adapts a list of packs to SoundsPackView rows and, as a side effect of construction, starts
 * downloads for packs that are not yet downloaded. Every constructor calls init, which starts
 * loader 0 on the activity's loader manager with this adapter as callbacks. When that loader
 * delivers its list, onLoadFinished runs a DownloadTask for each pack whose status is not
 * Downloaded. The rows themselves come from the list passed to the constructor. getView sets each
 * row's switcher and buy button from the pack status and reports buy taps by position to the
 * listener set through setOnBuyButtonClickListener.
 */
package com.evrevik.store;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ViewSwitcher;

import com.evrevik.R;
import com.evrevik.api.loaders.SoundsPacksLoader;
import com.evrevik.api.models.SoundsPack;
import com.evrevik.store.tasks.DownloadTask;
import com.evrevik.store.views.SoundsPackView;
import com.evrevik.users.UserManager;

import java.util.List;

public class SoundsPackListAdapter extends ArrayAdapter<SoundsPack>
        implements LoaderManager.LoaderCallbacks<List<SoundsPack>> {

    private static String baseDir =
            Environment.getDataDirectory().getAbsolutePath();

    private Handler handler = new Handler();

    /**
     * Null until setOnBuyButtonClickListener is called; buy taps are dropped while it is null.
     */
    private OnBuyButtonClickListener mOnBuyButtonClickListener = null;

    public SoundsPackListAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        init(context);
    }

    public SoundsPackListAdapter(Context context, int resource, int textViewResourceId, List<SoundsPack> objects) {
        super(context, resource, textViewResourceId, objects);
        init(context);
    }

    public SoundsPackListAdapter(Context context, int resource, int textViewResourceId, SoundsPack[] objects) {
        super(context, resource, textViewResourceId, objects);
        init(context);
    }

    public SoundsPackListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        init(context);
    }

    public SoundsPackListAdapter(Context context, int textViewResourceId, List<SoundsPack> objects) {
        super(context, textViewResourceId, objects);
        init(context);

    }

    public SoundsPackListAdapter(Context context, int textViewResourceId, SoundsPack[] objects) {
        super(context, textViewResourceId, objects);
        init(context);
    }

    private void init(Context context) {

        // The context must be a FragmentActivity, otherwise the cast throws ClassCastException.
        // forceLoad starts a load even when initLoader hands back an existing loader for id 0.
        FragmentActivity activity = (FragmentActivity) context;
        LoaderManager lm = activity.getSupportLoaderManager();
        Loader<List<SoundsPack>> loader = lm.initLoader(0, null, this);
        loader.forceLoad();

    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row is reused, so convert views must be SoundsPackView instances; a null one
        // is replaced by a new view.
        SoundsPackView soundsPackView = (SoundsPackView)convertView;
        if (convertView == null) {
            soundsPackView = new SoundsPackView(getContext());
        }

        SoundsPack soundsPack = getItem(position);
        soundsPackView.setSoundsPack(soundsPack);

        ViewSwitcher switcher = (ViewSwitcher) soundsPackView.findViewById(R.id.sounds_pack_switcher);

        SoundsPack.Status status = UserManager.getInstance()
                .getSoundsPackManager()
                .getStatus(soundsPack);

        // Downloaded shows child 1 and disables the button; Downloading shows child 0 and disables
        // it; any other status shows child 0, enables the button and gives it a listener for this
        // row.
        switch (status) {
            case Downloaded:
                switcher.setDisplayedChild(1);
                soundsPackView.getBuyingButton().setEnabled(false);
                break;

            default:
                switcher.setDisplayedChild(0);
                soundsPackView.getBuyingButton().setEnabled(true);

                // The listener captures this call's position, so a recycled row gets a fresh one
                // each time it reaches this branch. Example: the row at position 3 reports 3.
                soundsPackView.getBuyingButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (mOnBuyButtonClickListener != null) {
                            mOnBuyButtonClickListener.onBuyButtonClick(position);
                        }

                    }
                });
                break;

            case Downloading:
                switcher.setDisplayedChild(0);
                soundsPackView.getBuyingButton().setEnabled(false);

                break;
        }

        return soundsPackView;
    }

    public void setOnBuyButtonClickListener(OnBuyButtonClickListener listener) {
        this.mOnBuyButtonClickListener = listener;
    }

    public interface OnBuyButtonClickListener {
        /**
         * Receives the adapter position of the row whose buy button was tapped.
         */
        void onBuyButtonClick(Integer index);
    }


    @Override
    public Loader<List<SoundsPack>> onCreateLoader(int id, Bundle args) {
        // The loader is built for the user current at creation time; id and args are not used.
        return new SoundsPacksLoader(getContext(),
                UserManager.getInstance().getUser());
    }

    @Override
    public void onLoadFinished(Loader<List<SoundsPack>> loader, List<SoundsPack> soundsPacks) {

        // Every loaded pack whose status is not Downloaded starts a DownloadTask, Downloading
        // included. A failed load (a null list) starts none.
        if (soundsPacks == null) {
            return;
        }
        // The loaded list only drives downloads here; it is not added to this adapter.
        for (SoundsPack soundsPack : soundsPacks) {
            SoundsPack.Status status = UserManager.getInstance()
                    .getSoundsPackManager()
                    .getStatus(soundsPack);

            if (status != SoundsPack.Status.Downloaded) {
                DownloadTask task = new DownloadTask(getContext());
                task.execute(soundsPack);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<SoundsPack>> loader) {

    }

}
