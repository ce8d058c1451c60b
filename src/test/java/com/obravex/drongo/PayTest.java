/*
 * Drives the game page's pay action with an item JSON and follows YREPayActivity through each
 * /sdk/pay answer put in answers. Code 9 runs a Google Play purchase, which is paid only if
 * BillingClient.setTestPurchase came first, a returnUrl loads a web pay page, and any other code
 * shows its msg. The tests check the requests the app sent (form, paths), toasts, dialogs and the
 * Adjust log.
 */
package com.obravex.drongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.zalrovik.sdk.YREPayActivity;

import okhttp3.HttpUrl;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends AppTestBase {
    /**
     * Its passport, itemCode and tokenParams go out as psd, icd and token; the sc checked for this
     * item, with serverCode 3, is fzhfen3.
     */
    private static final String ITEM = "{\"itemCode\":\"gem_100\",\"itemName\":\"100 gems\",\"passport\":\"77\","
            + "\"serverCode\":\"3\",\"roleId\":\"r9\",\"roleLevel\":\"12\",\"tokenParams\":\"tp1\"}";
    private static final String GOOGLE_PLAY = "{\"code\":\"9\",\"orderId\":\"O1\",\"productId\":\"gem_100\"}";
    private static final String WEB_PAY = "{\"code\":\"1000\",\"returnUrl\":\"http://127.0.0.1:8686/web/pay\"}";

    /**
     * Reads MainActivity.mainActivity, so startApp has to run first, and returns the controller so
     * a test can send the screen new intents.
     */
    private static ActivityController<YREPayActivity> pay(String item) {
        MainActivity app = MainActivity.mainActivity;
        page(app).action("pay", item);
        return started(app, YREPayActivity.class);
    }

    /** The dialog that a failed purchase shows, once it shows. */
    private static AlertDialog failure() {
        // The dialog shows later, so this waits before casting.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void paidPurchaseIsConfirmedAndTracked() {
        answers.put("/sdk/pay", GOOGLE_PLAY);
        // Its amount and lpOrderId become the Adjust event's revenue and deduplicationId.
        answers.put("/sdk/callback", "{\"code\":\"1\",\"amount\":\"4.99\",\"lpOrderId\":\"O1\"}");
        startApp();
        // Set before pay: the billing stub takes and clears it in launchBillingFlow, so only this
        // purchase is paid, signed sig-1.
        BillingClient.setTestPurchase("sig-1");
        YREPayActivity screen = pay(ITEM).get();
        until(screen::isFinishing);

        HttpUrl order = form("/sdk/pay");
        assertEquals("77", order.queryParameter("psd"));
        assertEquals("gem_100", order.queryParameter("icd"));
        assertEquals("fzhfen3", order.queryParameter("sc"));
        assertEquals("tp1", order.queryParameter("token"));
        HttpUrl callback = form("/sdk/callback");
        assertEquals("sig-1", callback.queryParameter("sign"));
        assertTrue(callback.queryParameter("psdata").contains("\"obfuscatedAccountId\":\"O1\""));
        assertTrue(logs("Adjust").contains("token=q7p2xa callbackParameters={} revenue=4.99 currency=USD deduplicationId=O1"));
        assertEquals("Payment completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidPurchaseShowsItsMessageAndCloses() {
        answers.put("/sdk/pay", GOOGLE_PLAY);
        startApp();
        YREPayActivity screen = pay(ITEM).get();
        AlertDialog dialog = failure();
        // The billing stub's debug message is shown word for word.
        assertEquals("No Google Play account on this device: not paid",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The screen stays open until the positive button is pressed.
        assertFalse(screen.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(screen::isFinishing);
        // An unpaid purchase is never reported back.
        assertFalse(paths().contains("/sdk/callback"));
    }

    @Test
    public void webPayPageCreatesTheOrderAndCloses() throws Exception {
        answers.put("/sdk/pay", WEB_PAY);
        answers.put("/sdk/order", "{\"orderId\":\"O2\",\"productId\":\"gem_100\"}");
        startApp();
        YREPayActivity screen = pay(ITEM).get();
        until(() -> screen.mWebView != null);
        assertEquals("http://127.0.0.1:8686/web/pay", shadowOf(screen.mWebView).getLastLoadedUrl());
        Object callback = shadowOf(screen.mWebView).getJavascriptInterface("Callback");
        // payCallback makes the app order through /sdk/order; failure() only waits for the dialog
        // that follows, whose text is not checked.
        call(callback, "payCallback", "{}");
        failure();
        assertEquals("77", form("/sdk/order").queryParameter("psd"));
        call(callback, "close");
        // close finishes the screen with no waiting.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void errorCodeShowsItsMessageAndCloses() {
        answers.put("/sdk/pay", "{\"code\":\"1003\",\"msg\":\"Unknown account\"}");
        startApp();
        YREPayActivity screen = pay(ITEM).get();
        until(screen::isFinishing);
        assertEquals("Unknown account", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyPassportClosesAtOnce() {
        startApp();
        // Only passport holds exactly "77", so it alone is blanked, and the screen finishes before
        // any /sdk/pay request.
        assertTrue(pay(ITEM.replace("\"77\"", "\"\"")).get().isFinishing());
        assertFalse(paths().contains("/sdk/pay"));
    }

    @Test
    public void browserResultComesBackThroughTheAppLink() {
        answers.put("/sdk/pay", WEB_PAY);
        MainActivity app = startApp();
        ActivityController<YREPayActivity> screen = pay(ITEM);
        until(() -> screen.get().mWebView != null);
        // The result JSON travels URI-encoded in the data parameter; the next line checks that
        // this link resolves to YREPayActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zalrovik://result?data=" + Uri.encode("{\"isGooglePay\":1}")));
        assertEquals(YREPayActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // isGooglePay 1 makes the open screen send /sdk/pay again, this time with tag web.
        screen.newIntent(link);
        until(() -> paths().stream().filter("/sdk/pay"::equals).count() == 2);
        assertEquals("web", form("/sdk/pay").queryParameter("tag"));
        // A close result finishes the screen at once.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zalrovik://result?data=" + Uri.encode("{\"type\":\"close\"}"))));
        assertTrue(screen.get().isFinishing());
    }
}
