/*
 * Shows the header of one pack: name, description, an icon loaded from its URL, a price button,
 * and a switcher whose displayed child reflects the pack's status. newInstance puts the pack in
 * the arguments and onCreate reads it. onViewCreated fills the views and picks the switcher child
 * and button state from the status kept by the user's SoundsPackManager. Buying takes two steps:
 * when the user is logged in, the button opens a yes/no dialog, and its positive answer checks
 * login again, disables the button and runs a BuyTask for the pack.
 */
package com.evrevik.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evrevik.R;
import com.evrevik.api.models.SoundsPack;
import com.evrevik.store.tasks.BuyTask;
import com.evrevik.users.UserManager;
import com.evrevik.util.EvrevikImageLoader;

public class SoundsPackDetailHeaderFragment extends Fragment {

    public static final String ARG_SOUNDS_PACK = "sounds_pack";
    private SoundsPack mSoundsPack;
    TextView mTitle;
    ImageView mIcon;
    TextView mDescription;
    Button mBuyButton;

    /**
     * Shared by both dialog buttons, but only the positive button acts. It uses mSoundsPack and
     * mBuyButton, which are set by the time onViewCreated's listener can show the dialog.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:

                    if (UserManager.getInstance().checkLogin(getActivity())) {
                        // Disabled before the task starts so further taps cannot start a second
                        // purchase of the same pack.
                        mBuyButton.setEnabled(false);
                        new BuyTask(getActivity())
                                .execute(mSoundsPack);
                    }

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    /**
     * The pack travels as a parcelable argument; onCreate reads it with the same key, and
     * onViewCreated needs it to be present.
     */
    public static SoundsPackDetailHeaderFragment newInstance(SoundsPack soundsPack) {
        SoundsPackDetailHeaderFragment myFragment = new SoundsPackDetailHeaderFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_SOUNDS_PACK, soundsPack);
        myFragment.setArguments(args);

        return myFragment;
    }

    public SoundsPackDetailHeaderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey(ARG_SOUNDS_PACK)) {
            mSoundsPack = getArguments().getParcelable(ARG_SOUNDS_PACK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_soundspack_header, container, false);
        return rootView;
    }

    /**
     * Default listener, which only disables the tapped button. For packs neither Downloaded nor
     * Downloading it is replaced by the dialog listener set in the switch below.
     */
    private  View.OnClickListener mBuyClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            v.setEnabled(false);

        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mTitle = (TextView) view.findViewById(R.id.sounds_pack_view_title);
        mIcon = (ImageView) view.findViewById(R.id.sounds_pack_view_icon);
        mDescription = (TextView) view.findViewById(R.id.sounds_pack_view_description);
        mBuyButton = (Button) view.findViewById(R.id.sounds_pack_view_buy_button);

        mTitle.setText(mSoundsPack.getName());
        mDescription.setText(mSoundsPack.getDescription());

        EvrevikImageLoader.displayImage(getActivity(), mSoundsPack.getIconURL(), mIcon);

        // The format needs an integral price; a price of 250 shows as "250 points".
        mBuyButton.setText(String.format("%d points", mSoundsPack.getPrice()));
        mBuyButton.setOnClickListener(mBuyClickListener);

        ViewSwitcher switcher = (ViewSwitcher) view.findViewById(R.id.sounds_pack_header_view_pager);

        SoundsPack.Status status = UserManager.getInstance()
                .getSoundsPackManager()
                .getStatus(mSoundsPack);

        // Cases match by label, so Downloading reaches its own case even though default is written
        // first. Downloaded shows child 1 with the button disabled, Downloading shows child 0 with
        // it disabled, and every other status shows child 0 with a working buy button.
        switch (status) {
            case Downloaded:
                switcher.setDisplayedChild(1);
                mBuyButton.setEnabled(false);
                break;

            default:
                switcher.setDisplayedChild(0);
                mBuyButton.setEnabled(true);

                mBuyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        // Login is checked here before the dialog and again when the user
                        // confirms.
                        if (UserManager.getInstance().checkLogin(getActivity())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.action_buy)
                                    .setMessage(R.string.buy_sounds_pack)
                                    .setPositiveButton(R.string.yes, dialogClickListener)
                                    .setNegativeButton(R.string.no, dialogClickListener)
                                    .create().show();
                        }
                    }
                });
                break;

            case Downloading:
                switcher.setDisplayedChild(0);
                mBuyButton.setEnabled(false);
                break;
            }

        super.onViewCreated(view, savedInstanceState);
    }

}
