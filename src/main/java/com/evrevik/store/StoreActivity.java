/*
 * Hosts the store screen: a pack list fragment in the store_list container, and a bar with the
 * logged-in user's name, picture and credit balance. Picking a pack replaces the list with that
 * pack's detail and adds a header above it. The balance comes from a CreditsLoader on loader id 1.
 * That loader restarts on each resume, after a successful purchase-screen result, and whenever
 * BuyTask or DownloadTask calls onSoundsPacksChanged. On resume the list adapter's loader 0
 * restarts too. The list fragment is always found again by its tag.
 */
package com.evrevik.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevik.R;
import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.loaders.CreditsLoader;
import com.evrevik.api.models.Credit;
import com.evrevik.api.models.Sound;
import com.evrevik.api.models.SoundsPack;
import com.evrevik.users.UserManager;
import com.evrevik.util.EvrevikImageLoader;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The store: the list of sounds packs, a pack's detail once one is picked, and the logged-in
 * user's credits.
 */
public class StoreActivity extends FragmentActivity
        implements SoundsPackListFragment.Callbacks,
                   SoundsPackDetailFragment.Callbacks,
                   LoaderManager.LoaderCallbacks<Credit> {

    /**
     * Loader 0 of this activity belongs to the pack list's adapter.
     */
    private static final int CREDITS_LOADER = 1;
    /**
     * Tag given to the list fragment in onCreate and used to look it up in onResume and
     * onSoundsPacksChanged; if the two differ, the lookups return null and skip their refresh.
     */
    private static final String LIST_FRAGMENT_TAG = "SOUNDS_PACK_LIST";

    /**
     * Bar holding the picture, name and credits button; loadCredits shows it only while a user is
     * logged in.
     */
    private View mUserCredits;
    private ImageView mUserPicture;
    private TextView mUsername;
    private Button mCreditsButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that Calligraphy can apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        mUserCredits = findViewById(R.id.store_user_credits);
        mUserPicture = (ImageView) findViewById(R.id.user_credits_picture);
        mUsername = (TextView) findViewById(R.id.user_credits_username);
        mCreditsButton = (Button) findViewById(R.id.user_credits_button);
        mCreditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back to onActivityResult under this request code, where only
                // RESULT_OK reloads the credits.
                startActivityForResult(new Intent(StoreActivity.this, CreditsPurchaseActivity.class),
                        CreditsPurchaseActivity.REQUEST_CODE_CREDITS);
            }
        });

        // After a recreation the fragment manager restores the list fragment itself; adding it
        // again would put a second list in store_list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.store_list, SoundsPackListFragment.newInstance(), LIST_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user may have logged in on the way back from the sign-up screen: the credits and the
        // packs of this user are loaded again, through the list adapter's loader.
        loadCredits();
        // Restarts only when the list fragment exists and already has its adapter, because that
        // adapter serves as the loader's callbacks.
        Fragment list = getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT_TAG);
        if (list != null && ((SoundsPackListFragment) list).getListAdapter() != null) {
            getSupportLoaderManager().restartLoader(0, null,
                    (SoundsPackListAdapter) ((SoundsPackListFragment) list).getListAdapter()).forceLoad();
        }
    }

    private void loadCredits() {
        // When logged out the bar is hidden and no credits loader starts, since onCreateLoader
        // hands the current user to CreditsLoader.
        if (UserManager.getInstance().isUserLoggedIn()) {
            mUserCredits.setVisibility(View.VISIBLE);
            mUsername.setText(UserManager.getInstance().getUser().getUsername());
            EvrevikImageLoader.displayImage(this, UserManager.getInstance().getUser().getPicture(), mUserPicture);
            // restartLoader, unlike initLoader, calls onCreateLoader each time, so every reload
            // builds a new CreditsLoader for the user logged in now; forceLoad asks it to fetch at
            // once.
            getSupportLoaderManager().restartLoader(CREDITS_LOADER, null, this).forceLoad();
        } else {
            mUserCredits.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a purchase or a download has ended: the credits, the rows and the header show
     * the new state.
     */
    public void onSoundsPacksChanged() {
        // The balance is fetched again rather than adjusted here.
        loadCredits();

        Fragment list = getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT_TAG);
        // notifyDataSetChanged redraws the rows from the items the adapter already holds; nothing
        // is fetched again.
        if (list != null && ((SoundsPackListFragment) list).getListAdapter() != null) {
            ((ArrayAdapter) ((SoundsPackListFragment) list).getListAdapter()).notifyDataSetChanged();
        }

        Fragment header = getSupportFragmentManager().findFragmentById(R.id.soundspack_detail_header);
        if (header != null) {
            // Detaching and re-attaching in one transaction rebuilds the header's view so that it
            // redraws; the null check covers the list screen, where no header has been added yet.
            getSupportFragmentManager().beginTransaction().detach(header).attach(header).commit();
        }
    }

    @Override
    public void onItemSelected(SoundsPack soundsPack) {
        // The header is added and the list replaced in one back-stack entry, so Back removes the
        // header and restores the list together.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.soundspack_detail_header, SoundsPackDetailHeaderFragment.newInstance(soundsPack))
                .replace(R.id.store_list, SoundsPackDetailFragment.newInstance(soundsPack))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Sound picks from the detail fragment get no handling in the store.
     */
    @Override
    public void onItemSelected(Sound sound) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed purchase leaves the balance as it was, so nothing is reloaded.
        if (requestCode == CreditsPurchaseActivity.REQUEST_CODE_CREDITS && resultCode == RESULT_OK) {
            loadCredits();
        }
    }

    @Override
    public Loader<Credit> onCreateLoader(int id, Bundle args) {
        // Only the credits loader is created through this activity, so id and args are not
        // checked; the user is read when the loader is built.
        return new CreditsLoader(this, UserManager.getInstance().getUser());
    }

    @Override
    public void onLoadFinished(Loader<Credit> loader, Credit credit) {
        // CreditsLoader reports failure through getException rather than through the result; an
        // error shows as a long toast and leaves the button text as it was.
        EvrevikAPI.Exception exception = ((CreditsLoader) loader).getException();
        if (exception != null) {
            Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
        } else if (credit != null) {
            // A value of 120 reads "120 points"; %d needs getValue to return an integral number.
            mCreditsButton.setText(String.format("%d points", credit.getValue()));
        }
    }

    /**
     * The activity keeps no reference to the loader's data, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Credit> loader) {
    }
}
