/*
 * Checks the Credits screen against the billing library. It covers the product list, a buy flow
 * that ends without payment, and how the screen's purchase listener handles a delivered purchase,
 * the same purchase again and an error. The listener is a private field, so deliver reaches it by
 * reflection and calls it as the store would. The toast checks count only the toasts shown after
 * each step, so startup toasts do not affect the result.
 */
package com.welrera.xmsg;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

/** Credits: the store's products, the unpaid purchase flow, and a delivered purchase. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {
    private Credits screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.signIn("+15551234567");
        screen = TestSupport.start(Credits.class);
    }

    @Test
    public void listsTheProductsAndBuyEndsUnpaid() {
        RecyclerView list = screen.findViewById(R.id.credits_recycler_view);
        // Six products are expected; row position 2 is the third one, priced $3.99 with its offer
        // text split across a line break.
        assertEquals(6, list.getAdapter().getItemCount());
        View row = list.getLayoutManager().findViewByPosition(2);
        assertEquals("$3.99", ((TextView) row.findViewById(R.id.price)).getText().toString());
        assertEquals("60 credits \n Popular", ((TextView) row.findViewById(R.id.offertxt)).getText().toString());
        // Tapping buy with nothing paid should end in the "Purchase Cancelled" toast once pending
        // work has run.
        row.findViewById(R.id.buy).performClick();
        TestSupport.idle();
        assertEquals("Purchase Cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deliveredPurchaseIsReportedAndConsumedOnce() throws Exception {
        // This is a minimal purchase record with state 0 and product credit_4, built directly so
        // no store round trip is needed.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"credit_4\","
                + "\"purchaseToken\":\"tok\",\"purchaseState\":0}", "sig");
        // The count is taken as a baseline so that toasts shown while the screen started are not
        // counted.
        int before = ShadowToast.shownToastCount();
        deliver(BillingClient.BillingResponseCode.OK, purchase);
        // The first delivery adds exactly two toasts, and the last one is credit_error.
        assertEquals(2, ShadowToast.shownToastCount() - before);
        assertEquals(screen.getString(R.string.credit_error), ShadowToast.getTextOfLatestToast());
        // Delivering the same purchase again adds no toast, so the total stays at 2 and the
        // purchase is handled only once.
        deliver(BillingClient.BillingResponseCode.OK, purchase);
        assertEquals(2, ShadowToast.shownToastCount() - before);

        // An error result with a null list adds one more toast, credit_error, for a total of 3.
        deliver(BillingClient.BillingResponseCode.ERROR, null);
        assertEquals(3, ShadowToast.shownToastCount() - before);
        assertEquals(screen.getString(R.string.credit_error), ShadowToast.getTextOfLatestToast());
    }

    /** The store's answer to a purchase, given to the screen's own listener. */
    private void deliver(int code, Purchase purchase) throws Exception {
        // The name has to match the field in Credits; if that field is renamed, this throws
        // NoSuchFieldException.
        Field field = Credits.class.getDeclaredField("purchasesUpdatedListener");
        field.setAccessible(true);
        ((PurchasesUpdatedListener) field.get(screen)).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(code).build(),
                purchase == null ? null : Collections.singletonList(purchase));
        // Idling after the call lets toasts posted by follow-up work appear before the counts are
        // read.
        TestSupport.idle();
    }
}
