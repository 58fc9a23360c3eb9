// Stand-in for Play Billing's PurchasesUpdatedListener (com.android.billingclient.api).
// Here it hears the outcome of a billing flow (the stand-in only ever reports USER_CANCELED).
// This is not the real Play Billing Library.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
