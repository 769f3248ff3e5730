/*
 * Lists all packs and handles buying them from the list. onCreate starts loader 0. Each result
 * makes onLoadFinished report any API error, install a new SoundsPackListAdapter that reports buy
 * taps back here, and record how many packs were seen. A buy tap stores the row index in
 * soundsPackIndexToBuy and, if the user is logged in, opens a yes/no dialog whose positive answer
 * runs a BuyTask and disables that row's button; both answers clear the index. An index kept
 * because the login check failed is retried in onResume once the user is logged in, and row taps
 * are forwarded to the host activity through Callbacks.
 */
package com.evrevik.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.evrevik.R;
import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.loaders.SoundsPacksLoader;
import com.evrevik.api.models.SoundsPack;
import com.evrevik.store.tasks.BuyTask;
import com.evrevik.store.views.SoundsPackView;
import com.evrevik.users.UserManager;

import java.util.ArrayList;
import java.util.List;

public class SoundsPackListFragment extends ListFragment
                implements LoaderManager.LoaderCallbacks<List<SoundsPack>>,
                            SoundsPackListAdapter.OnBuyButtonClickListener {

    private Callbacks mCallbacks = sDummyCallbacks;
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private int mActivatedPosition = ListView.INVALID_POSITION;

    @Override
    public Loader<List<SoundsPack>> onCreateLoader(int id, Bundle args) {
        // id and args are ignored, so the saved state passed by onCreate has no effect on the
        // loader.
        return new SoundsPacksLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<SoundsPack>> loader, List<SoundsPack> soundsPacks) {

        // The cast holds because onCreateLoader only creates SoundsPacksLoader instances. After an
        // error the dialog is shown and the list is still rebuilt.
        EvrevikAPI.Exception exception = ((SoundsPacksLoader)loader).getException();

        if (exception != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(exception.getMessage())
                    .setTitle(android.R.string.dialog_alert_title);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        // The adapter is rebuilt on every load; its constructor also starts its own loader and
        // download checks. A failed load leaves the list empty.
        SoundsPackListAdapter adapter = new SoundsPackListAdapter(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1,
                soundsPacks != null ? soundsPacks : new ArrayList<SoundsPack>());
        adapter.setOnBuyButtonClickListener(this);

        setListAdapter(adapter);

        if (soundsPacks != null) {
            // Records the number of packs in this result, for example 12 for a list of 12; skipped
            // after a failed load.
            UserManager.getInstance().getSoundsPackManager().setSoundsPacksSeen(soundsPacks.size());
        }

    }

    @Override
    public void onLoaderReset(Loader<List<SoundsPack>> loader) {

    }


    // For handling async buying when user not logged in
    public View getView(int pos) {

        // Maps an adapter position to a child of the list view, which holds only the visible rows.
        // Example: with rows 10 to 17 visible, position 12 is child 2 and position 20 returns
        // null. This overloads, and does not replace, the no-argument Fragment.getView().
        int firstListItemPosition = getListView().getFirstVisiblePosition();
        int lastListItemPosition = getListView().getLastVisiblePosition();

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return null;
        } else {
            int childIndex = pos - firstListItemPosition;
            return getListView().getChildAt(childIndex);
        }
    }

    /**
     * Adapter index awaiting confirmation; -1 means no purchase is pending.
     */
    int soundsPackIndexToBuy = -1;

    @Override
    public void onResume() {
        super.onResume();

        // A pending index survives only when the earlier login check failed. Once the user is
        // logged in, the buy tap is replayed, which shows the dialog again.
        if (soundsPackIndexToBuy != -1 && UserManager.getInstance().isUserLoggedIn()) {
            onBuyButtonClick(this.soundsPackIndexToBuy);
        } else {
            // Cleared unless the dialog is shown again: its listener reads the index, then clears it.
            this.soundsPackIndexToBuy = -1;
        }
    }

    @Override
    public void onBuyButtonClick(Integer index) {
        // Stored before the login check, so a failed check leaves it for onResume to retry.
        this.soundsPackIndexToBuy = index;

        if (UserManager.getInstance().checkLogin(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.action_buy)
                    .setMessage("Buy sound pack ?")
                    .setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener)
                    .create().show();
        }
    }

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // Login is checked again at confirmation; the pack is then looked up by the
                    // stored index in the current adapter.
                    if (UserManager.getInstance().checkLogin(getActivity())) {

                        SoundsPack soundsPack = (SoundsPack) getListAdapter()
                                .getItem(soundsPackIndexToBuy);

                        new BuyTask(getActivity())
                                .execute(soundsPack);

                        // Only a row currently on screen has a view to disable; getView returns
                        // null for any other position.
                        View view = getView(soundsPackIndexToBuy);
                        if (view != null) {
                            SoundsPackView soundsPackView = (SoundsPackView) view;
                            soundsPackView.getBuyingButton().setEnabled(false);
                        }
                    }

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }

            // Cleared after either answer, including a positive one whose login check failed, so
            // onResume has nothing to retry.
            soundsPackIndexToBuy = -1;
        }
    };


    public interface Callbacks {
        void onItemSelected(SoundsPack soundsPack);
    }

    /**
     * No-op implementation used while detached, so onListItemClick can always call mCallbacks.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(SoundsPack soundsPack) {
        }
    };

    public static SoundsPackListFragment newInstance() {
        SoundsPackListFragment myFragment = new SoundsPackListFragment();

        return myFragment;
    }

    public SoundsPackListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses loader id 0 on this fragment's own loader manager; forceLoad starts a fresh load
        // even when an earlier loader with that id is reused.
        getLoaderManager().initLoader(0, savedInstanceState, this).forceLoad();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // Restores the item checked before recreation, which needs the list view created by
            // super.onViewCreated.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement Callbacks; any other activity makes attaching fail with
        // IllegalStateException.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Forwarded to the host activity, or to the no-op callbacks while detached.
        SoundsPack soundsPack = (SoundsPack)(getListAdapter().getItem(position));
        mCallbacks.onItemSelected(soundsPack);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        // INVALID_POSITION unchecks the previously activated row; any other value checks that row.
        // The value is then kept for onSaveInstanceState.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
}
