// Stand-in for Play Billing's BillingClientStateListener (com.android.billingclient.api).
// Here it hears the result of BillingClient.startConnection.
// This is not the real Play Billing Library.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
