/*
 * Screen for buying credit packs through Google Play In-app Billing version 3. onCreate binds to
 * the Play billing service; once it connects, getAvailableItems queries details for the three
 * SKUs, fills each pack's title, description and price button, and attaches a click listener
 * carrying that SKU. A click calls buy, which fetches a buy intent from the service and launches
 * it. Play's answer arrives in onActivityResult, which on success reports to the caller and
 * finishes. The service is unbound in onDestroy.
 */
package com.evrevik.store;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.evrevik.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CreditsPurchaseActivity extends FragmentActivity {

    public static final int REQUEST_CODE_CREDITS = 2;
    /**
     * Request code for the Play purchase flow; onActivityResult acts only on results carrying it.
     */
    public static final int REQUEST_CODE_PLAY_STORE = 666;

    private static final String TAG = "PURCHASE";

    /**
     * Null until onServiceConnected and set back to null on disconnect; buy and getAvailableItems
     * dereference it, so they must run only while connected.
     */
    IInAppBillingService mService;

    TextView m5pointsTitle;
    TextView m25pointsTitle;
    TextView m50pointsTitle;

    TextView m5pointsDesc;
    TextView m25pointsDesc;
    TextView m50pointsDesc;

    Button m5pointsButton;
    Button m25pointsButton;
    Button m50pointsButton;

    ImageButton m5pointsIcon;
    ImageButton m25pointsIcon;
    ImageButton m50pointsIcon;

    private String m5pointsPrice;
    private String m25pointsPrice;
    private String m50pointsPrice;

    /**
     * Product ids sent to getSkuDetails; they must match the productId strings compared in
     * getAvailableItems.
     */
    String[] mSkuList = new String[] { "5points", "25points", "50points" };

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the raw binder into a callable billing interface.
            mService = IInAppBillingService.Stub.asInterface(service);
            try {
                // Items are loaded here rather than in onCreate because the query needs the
                // connected service.
                getAvailableItems();
            }
            catch (RemoteException rex) {
                alert(rex.getMessage());
            }
            catch (JSONException json) {
                alert(json.getMessage());
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy can apply its fonts to views inflated by this activity.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits_purchase);

        // Shows the up arrow; its tap is handled in onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        m5pointsIcon = (ImageButton)findViewById(R.id.credits_purchase_5_points_icon);
        m25pointsIcon = (ImageButton)findViewById(R.id.credits_purchase_25_points_icon);
        m50pointsIcon = (ImageButton)findViewById(R.id.credits_purchase_50_points_icon);

        m5pointsTitle = (TextView)findViewById(R.id.credits_purchase_5_points_title);
        m25pointsTitle = (TextView)findViewById(R.id.credits_purchase_25_points_title);
        m50pointsTitle = (TextView)findViewById(R.id.credits_purchase_50_points_title);

        m5pointsDesc = (TextView)findViewById(R.id.credits_purchase_5_points_description);
        m25pointsDesc = (TextView)findViewById(R.id.credits_purchase_25_points_description);
        m50pointsDesc = (TextView)findViewById(R.id.credits_purchase_50_points_description);

        m5pointsButton = (Button)findViewById(R.id.credits_purchase_5_points_button);
        m25pointsButton = (Button)findViewById(R.id.credits_purchase_25_points_button);
        m50pointsButton = (Button)findViewById(R.id.credits_purchase_50_points_button);

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Binding needs an explicit package, since newer Android versions reject implicit service
        // intents.
        serviceIntent.setPackage("com.android.vending");
        // Bound through the application context; onDestroy unbinds through that same context, as
        // Android requires.
        boolean bound = getApplicationContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // If binding fails, no listeners are ever attached, so nothing can be bought.
        if (!bound)
            alert("Could not bind service");
    }

    public void buy(String sku) throws RemoteException {
        // Uses billing API version 3, item type "inapp", and passes the fixed string as the
        // developer payload.
        Bundle buyIntentBundle =
                mService.getBuyIntent(
                        3,
                        getPackageName(),
                        sku,
                        "inapp",
                        "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ"

                );
        PendingIntent pendingIntent =
                buyIntentBundle.getParcelable("BUY_INTENT");

        try {
            // The three zeros are flagsMask, flagsValues and extraFlags; the result comes back
            // with REQUEST_CODE_PLAY_STORE.
            startIntentSenderForResult(pendingIntent.getIntentSender(),
                    REQUEST_CODE_PLAY_STORE,
                    new Intent(),
                    Integer.valueOf(0),
                    Integer.valueOf(0),
                    Integer.valueOf(0));
        }
        catch (IntentSender.SendIntentException isex) {
            alert(isex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // The connection is set when the field is declared, so this check always passes.
        if (mServiceConn != null)
            getApplicationContext().unbindService(mServiceConn);

        super.onDestroy();
    }

    public void getAvailableItems() throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<String>(Arrays.asList(mSkuList));

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        Bundle skuDetails = mService
                .getSkuDetails(3, getPackageName(), "inapp", querySkus);

        // A response code of 0 means success; any other code leaves every view as it was.
        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response == 0) {
            ArrayList<String> responseList =
                    skuDetails.getStringArrayList("DETAILS_LIST");

            for (String thisResponse : responseList) {
                // Each DETAILS_LIST entry is one SKU's details as a JSON string.
                JSONObject object = new JSONObject(thisResponse);
                String sku = object.getString("productId");
                String price = object.getString("price");
                // Keeps only the first nine characters, e.g. characters 0 to 8 of a 20-character
                // title. A title shorter than nine characters throws
                // StringIndexOutOfBoundsException, which neither this method nor
                // onServiceConnected catches.
                String title = object.getString("title").substring(0, 9);
                String description = object.getString("description");

                // One listener per SKU, shared by that pack's button and icon.
                OnCreditItemClickListener onCreditItemClickListener = new OnCreditItemClickListener(sku);

                // Returned SKUs outside the three known ids update no views and are only logged.
                if (sku.equals("5points")) {
                    m5pointsTitle.setText(title);
                    m5pointsDesc.setText(description);
                    m5pointsPrice = price;
                    m5pointsButton.setText(price);
                    m5pointsButton.setVisibility(View.VISIBLE);
                    m5pointsButton.setOnClickListener(onCreditItemClickListener);
                    m5pointsIcon.setOnClickListener(onCreditItemClickListener);
                }
                else
                if (sku.equals("25points")) {
                    m25pointsTitle.setText(title);
                    m25pointsDesc.setText(description);
                    m25pointsPrice = price;
                    m25pointsButton.setText(price);
                    m25pointsButton.setVisibility(View.VISIBLE);
                    m25pointsButton.setOnClickListener(onCreditItemClickListener);
                    m25pointsIcon.setOnClickListener(onCreditItemClickListener);
                }
                else
                if (sku.equals("50points")) {
                    m50pointsTitle.setText(title);
                    m50pointsDesc.setText(description);
                    m50pointsPrice = price;
                    m50pointsButton.setText(price);
                    m50pointsButton.setVisibility(View.VISIBLE);
                    m50pointsButton.setOnClickListener(onCreditItemClickListener);
                    m50pointsIcon.setOnClickListener(onCreditItemClickListener);
                }

                Log.d("In-App Purchases", thisResponse.toString());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase flow is handled. On RESULT_OK a parsable INAPP_PURCHASE_DATA closes
        // the screen with RESULT_OK; a parse failure only shows a toast and keeps the screen open.
        if (requestCode == REQUEST_CODE_PLAY_STORE) {

            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    alert("Credits purchased successfully.");
                    setResult(RESULT_OK);
                    finish();
                }
                catch (JSONException e) {
                    alert("Failed to parse purchase data.");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows every error and success message as a long toast.
     */
    public void alert(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = false;

        if (menuItem.getItemId() == android.R.id.home) {
            // getParentActivityIntent builds the intent from the parent activity declared in the
            // manifest.
            NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
            consumed = true;
        }
        else
            consumed = super.onOptionsItemSelected(menuItem);

        return consumed;
    }

    /**
     * Starts a purchase of its fixed SKU; a RemoteException from the service is shown as a toast.
     */
    private class OnCreditItemClickListener implements View.OnClickListener {

        String mSku;

        OnCreditItemClickListener(String sku) {
            mSku = sku;
        }

        @Override
        public void onClick(View view) {
            try {
                buy(mSku);
            }
            catch (RemoteException rex) {
                alert(rex.getMessage());
            }
        }
    }
}
