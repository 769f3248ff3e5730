/*
 * Shows sound packs as pages of a ViewPager under a row of tabs: page 0 lists recent sounds and
 * each later page one locally stored pack, while the first tab opens the store. On creation a
 * loader fetches the user's pack list, and each pack not yet downloaded is fetched on a worker
 * thread by DownloadTask, whose completion rebuilds the pages and tabs. Taps on sounds reach the
 * host activity, which must implement the listener, and are recorded through addRecentSound in the
 * recents page. The last selected page and, on destroy, the recent list are kept through
 * SoundsPackRecentManager.
 */
package com.evrevik.broadcast.sounds_packs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrevik.R;
import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.controllers.SoundsController;
import com.evrevik.api.loaders.SoundsPacksLoader;
import com.evrevik.api.models.Sound;
import com.evrevik.api.models.SoundsPack;
import com.evrevik.store.StoreActivity;
import com.evrevik.users.UserManager;
import com.evrevik.util.EvrevikImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SoundsPacksFragment extends Fragment
                                 implements ViewPager.OnPageChangeListener,
                                            SoundsPackRecents,
                                            LoaderManager.LoaderCallbacks<List<SoundsPack>> {

    private PagerAdapter mSoundsPacksAdapter;
    private SoundsPackRecentManager mRecentsManager;
    private ViewPager soundsPacksPager;
    /**
     * Tab 0 opens the store, tab 1 is recents and tab i + 2 is pack i, so page p is shown by tab p
     * + 1.
     */
    private View[] mSoundsPacksTabs;
    /**
     * Starts at -1 so the first selection marks a tab without clearing another.
     */
    private int mSoundsPackTabLastSelectedIndex = -1;
    private View tabSeparator;

    SoundsPackGridView.OnSoundClickedListener onSoundClickedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loader 0 fetches the user's pack list; pack grids use the pack id plus 10.
        getLoaderManager().initLoader(0, null, this).forceLoad();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.view_sounds_packs, null, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabSeparator = view.findViewById(R.id.sounds_packs_tab_separator);

        loadSoundsPacks(view);

        // Goto the last page from recent
        mRecentsManager = SoundsPackRecentManager.getInstance(view.getContext());

        // A saved page 0 with no recent sounds goes to page 1, so the first pack is shown instead
        // of an empty recents page.
        int page = mRecentsManager.getRecentPage();

        if (page == 0 && mRecentsManager.size() == 0) {
            page = 1;
        }

        // Page 0 is already the pager's current item, so onPageSelected is called directly to mark
        // the recents tab and save the page.
        if (page == 0) {
            onPageSelected(page);
        } else {
            soundsPacksPager.setCurrentItem(page, false);
        }
    }

    /**
     * Runs on view creation and again after each download, each time making new grids, tabs and a
     * new pager adapter from the packs stored locally at that moment.
     */
    private void loadSoundsPacks(View view) {
        soundsPacksPager = (ViewPager)view.findViewById(R.id.sounds_packs_pager);
        soundsPacksPager.setOnPageChangeListener(this);

        List<SoundsPackGridView> soundsPacks = new ArrayList<>();
        // The recents grid has no pack and no recents target, so it loads nothing and its taps are
        // not recorded again.
        soundsPacks.add(new SoundsPackRecentsGridView(getActivity(), null, null, this));

        // Load the sound packs
        mSoundsPacksTabs = new View[UserManager.getInstance().getSoundsPackManager().getLocalSoundsPack().size() + 2];
        // The array holds two fixed tabs plus one per local pack, e.g. 3 packs give 5 tabs for 4
        // pages.
        mSoundsPacksTabs[0] = view.findViewById(R.id.sounds_packs_tab_0_store);
        mSoundsPacksTabs[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), StoreActivity.class));
            }
        });
        mSoundsPacksTabs[1] = view.findViewById(R.id.sounds_packs_tab_1_recents);

        // Pack icons reuse the store tab's layout params so they take the same layout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mSoundsPacksTabs[0].getLayoutParams();
        LinearLayout tabContaineur = (LinearLayout) view.findViewById(R.id.sounds_packs_tab);
        // Pack tabs of an earlier load are dropped: only the store, separator and recents tabs stay.
        tabContaineur.removeViews(3, tabContaineur.getChildCount() - 3);

        // Bounded by the tab array: a download on its worker thread may add a pack meanwhile.
        for (int i = 0; i < mSoundsPacksTabs.length - 2; ++i) {
            // Passing this fragment as the recents target sends every tap on a pack sound to
            // addRecentSound.
            soundsPacks.add(new SoundsPackGridView(getActivity(), UserManager.getInstance().getSoundsPackManager().getLocalSoundsPack().get(i), this, this));

            ImageButton tabItem = new ImageButton(getActivity());
            tabItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tabItem.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            EvrevikImageLoader.displayImage(getActivity(),
                    UserManager.getInstance().getSoundsPackManager().getLocalSoundsPack().get(i).getIconURL(),
                    tabItem);

            View newTabSeparator = new View(getActivity());

            // Set the separator
            newTabSeparator.setLayoutParams(tabSeparator.getLayoutParams());
            newTabSeparator.setBackgroundDrawable(tabSeparator.getBackground());

            // Each pack icon follows a copy of the fixed separator, so the row alternates
            // separators and icons.
            tabContaineur.addView(newTabSeparator); // add the separator
            tabContaineur.addView(tabItem, lp); // add the view

            mSoundsPacksTabs[i + 2] = tabItem;
        }
        mSoundsPacksAdapter = new SoundsPackPagerAdapter(soundsPacks);
        soundsPacksPager.setAdapter(mSoundsPacksAdapter);

        // Tab 0 keeps its store action; tab i moves the pager to page i - 1.
        for (int i = 1; i < mSoundsPacksTabs.length; ++i) {
            final int position = i;
            mSoundsPacksTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    soundsPacksPager.setCurrentItem(position - 1);
                }
            });
        }


        // The listener from onAttach is set on every grid, and onAttach has run before any view is
        // created.
        for (SoundsPackGridView grid : soundsPacks) {
            grid.setOnSoundClicked(onSoundClickedListener);
        }
    }

    public void setOnSoundClickedListener(SoundsPackGridView.OnSoundClickedListener listener) {
        onSoundClickedListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the sound listener; otherwise attaching throws a
            // ClassCastException naming it.
            setOnSoundClickedListener((SoundsPackGridView.OnSoundClickedListener)activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the recent list is written here; the page is saved on every selection.
        SoundsPackRecentManager.getInstance(getActivity()).saveRecents();

    }

    @Override
    public void addRecentSound(Context context, Sound sound) {
        // Taps are routed to the recents grid of the pager's current adapter, which
        // loadSoundsPacks always builds at page 0.
        SoundsPackRecentsGridView recentsGridView = ((SoundsPackPagerAdapter)soundsPacksPager.getAdapter()).getRecentsGridView();

        recentsGridView.addRecentSound(context, sound);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The second test keeps position + 1 inside the tab array: with 5 tabs, pages 0 to 3 map
        // to tabs 1 to 4.
        if (mSoundsPackTabLastSelectedIndex != position &&
                position < (mSoundsPacksTabs.length - 1)) {
            if (mSoundsPackTabLastSelectedIndex >= 0 && mSoundsPackTabLastSelectedIndex + 1 < mSoundsPacksTabs.length) {
                mSoundsPacksTabs[mSoundsPackTabLastSelectedIndex + 1].setSelected(false);
            }
            mSoundsPacksTabs[position + 1].setSelected(true);

            mSoundsPackTabLastSelectedIndex = position;

            // Saving on each change lets onViewCreated reopen the same page next time.
            mRecentsManager.setRecentPage(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Fetches one pack's sound list and downloads the pack on a worker thread, then reports any
     * API error and rebuilds the pages on the UI thread.
     */
    private class DownloadTask extends AsyncTask<SoundsPack, Integer, Void> {
        // Kept so the error dialog is shown on the UI thread
        private EvrevikAPI.Exception mException;

        @Override
        protected Void doInBackground(SoundsPack... soundsPacks) {
            try {
                SoundsPack soundsPack = soundsPacks[0];

                // The sound list is attached to the pack before the pack manager's download
                // receives it; a failure in either step skips the rest.
                soundsPack.setSounds(SoundsController.getAll(soundsPack));

                UserManager.getInstance().getSoundsPackManager().download(soundsPack);
            } catch (EvrevikAPI.Exception exception) {
                mException = exception;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The pages are rebuilt even after an error has been shown, unless the screen is gone.
            super.onPostExecute(aVoid);
            if (getView() == null) {
                return;
            }

            if (mException != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(mException.getMessage())
                        .setTitle(android.R.string.dialog_alert_title)
                        .create()
                        .show();
            }

            // Reload the sounds
            loadSoundsPacks(getView());
        }
    }

    @Override
    public Loader<List<SoundsPack>> onCreateLoader(int id, Bundle args) {
        // Fetches the pack list of the current user.
        return new SoundsPacksLoader(getActivity(), UserManager.getInstance().getUser());
    }

    @Override
    public void onLoadFinished(Loader<List<SoundsPack>> loader, List<SoundsPack> soundsPacks) {
        EvrevikAPI.Exception exception = ((SoundsPacksLoader) loader).getException();
        if (exception != null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(exception.getMessage())
                    .setTitle(android.R.string.dialog_alert_title)
                    .create()
                    .show();
            return;
        }

        // One task starts per pack not yet downloaded, and each rebuilds all pages when it ends,
        // so three missing packs mean three rebuilds.
        for (SoundsPack soundsPack : soundsPacks) {
            if (UserManager.getInstance().getSoundsPackManager().getStatus(soundsPack) !=
                        SoundsPack.Status.Downloaded) {

                new DownloadTask().execute(soundsPack);
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<List<SoundsPack>> loader) {

    }

    /**
     * Serves a fixed list of grids; each page is the grid's rootView, which also serves as the
     * page key checked in isViewFromObject.
     */
    private static class SoundsPackPagerAdapter extends PagerAdapter {
        private List<SoundsPackGridView> views;

        public SoundsPackRecentsGridView getRecentsGridView() {
            for (SoundsPackGridView it : views) {
                if (it instanceof SoundsPackRecentsGridView) {
                    return (SoundsPackRecentsGridView)it;
                }
            }

            return null;
        }

        public SoundsPackPagerAdapter(List<SoundsPackGridView> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = views.get(position).rootView;
            container.addView(v, 0);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object key) {
            return key == view;
        }
    }
}
