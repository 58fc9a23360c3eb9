// Stand-in for Play Billing's ConsumeResponseListener (com.android.billingclient.api).
// Here it hears the result of consuming a purchase token.
// This is not the real Play Billing Library.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
