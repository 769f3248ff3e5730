/*
 * Drives the credits purchase flow under Robolectric. A billing service is registered for the Play
 * Store bind intent. A logged-in user then opens the store, taps the credits button and reaches
 * the purchase screen, where item titles, descriptions and prices are read from that service.
 * Tapping an item starts a buy intent for its sku. A cancelled answer leaves the screen open, and
 * only a RESULT_OK answer with purchase data finishes it with a toast and RESULT_OK. Two more
 * tests cover the toast shown when the bind gets no answer and the way IabResult turns response
 * codes into messages.
 */
package com.evrevik.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.StoreStandInService;
import com.evrevik.AppTestCase;
import com.evrevik.R;
import com.evrevik.util.IabResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class CreditsPurchaseTest extends AppTestCase {

    /**
     * Action of the billing bind intent: the first test maps it, limited to the store package,
     * onto a component and service, and the second test declares it unbindable.
     */
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * Reads a widget's text by id; buttons work here too, because Button extends TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void storeCreditsOpenThePlayStoreItemsAndOnlyAPaidResultCompletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this mapping, the purchase screen's bind to the store package would have nothing
        // to connect to; the service instance passed here is the one the screen talks to.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new StoreStandInService(app));
        logIn("cid@mail.example", "secret3");
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        Button credits = store.findViewById(R.id.user_credits_button);
        // Waits until the button shows this account's balance, so the click below runs only after
        // the credits have loaded.
        waitUntil("cid's credits", () -> credits.getText().toString().equals("5 points"));

        credits.performClick();
        // peek leaves the started intent in the queue instead of removing it.
        ShadowActivity.IntentForResult opened = shadowOf(store).peekNextStartedActivityForResult();
        assertEquals(CreditsPurchaseActivity.REQUEST_CODE_CREDITS, opened.requestCode);
        CreditsPurchaseActivity purchase = startNext(CreditsPurchaseActivity.class);
        // The items arrive asynchronously, so this waits on the last title before checking all
        // three rows.
        waitUntil("the items", () -> text(purchase, R.id.credits_purchase_50_points_title).length() > 0);
        assertEquals("5 points", text(purchase, R.id.credits_purchase_5_points_title).trim());
        assertEquals("25 points", text(purchase, R.id.credits_purchase_25_points_title));
        assertEquals("Fifty points to spend on sound packs", text(purchase, R.id.credits_purchase_50_points_description));
        assertEquals("US$0.99", text(purchase, R.id.credits_purchase_5_points_button));
        assertEquals("US$3.99", text(purchase, R.id.credits_purchase_25_points_button));
        assertEquals("US$6.99", text(purchase, R.id.credits_purchase_50_points_button));

        purchase.findViewById(R.id.credits_purchase_25_points_button).performClick();
        // get removes this intent from the queue, so the next get returns only the second item's
        // buy intent.
        ShadowActivity.IntentForResult buy = shadowOf(purchase).getNextStartedActivityForResult();
        assertEquals(StoreStandInService.ACTION_PURCHASE, buy.intent.getAction());
        assertEquals("25points", buy.intent.getStringExtra("sku"));
        assertEquals(CreditsPurchaseActivity.REQUEST_CODE_PLAY_STORE, buy.requestCode);
        // Runs pending main-thread work, so any toast or finish caused by starting the buy would
        // already have happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(purchase.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Turned down in the store, then another item: its buy intent carries its own sku.
        shadowOf(purchase).receiveResult(buy.intent, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        purchase.findViewById(R.id.credits_purchase_50_points_button).performClick();
        assertEquals("50points", shadowOf(purchase).getNextStartedActivityForResult().intent.getStringExtra("sku"));
        assertFalse(purchase.isFinishing());

        // The stand-in never answers paid: this paid answer comes from the test alone.
        shadowOf(purchase).receiveResult(buy.intent, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"25points\",\"purchaseState\":0}"));
        // The RESULT_OK answer goes to the first buy intent, the 25-point one; it gives the
        // success toast, sets RESULT_OK for the calling screen and finishes.
        assertEquals("Credits purchased successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        assertTrue(purchase.isFinishing());
    }

    @Test
    public void withoutThePlayStoreTheServiceCannotBeBound() {
        // A device without the store: nothing answers the bind.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BIND);
        // setup runs the lifecycle, during which the screen tries to bind; the failed bind
        // produces this toast.
        Robolectric.buildActivity(CreditsPurchaseActivity.class).setup();
        assertEquals("Could not bind service", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void billingResultsTellTheirResponseCode() {
        // A null or empty message gives just code:description; otherwise the form is message
        // (response: code:description). Codes without a known description, such as 2 and -1008,
        // read Unknown.
        assertEquals("0:OK", new IabResult(0, null).getMessage());
        // Code 0 counts as success and code 7 as failure, whatever the message text is.
        assertTrue(new IabResult(0, " ").isSuccess());
        assertEquals("Purchase failed (response: 1:User Canceled)", new IabResult(1, "Purchase failed").getMessage());
        assertEquals("7:Item Already Owned", new IabResult(7, "").getMessage());
        assertTrue(new IabResult(7, null).isFailure());
        assertEquals("2:Unknown", new IabResult(2, null).getMessage());
        assertEquals("-1008:Unknown", new IabResult(-1008, null).getMessage());
    }
}
