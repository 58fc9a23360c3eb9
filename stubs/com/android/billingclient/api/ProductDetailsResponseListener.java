// Stand-in for Play Billing's ProductDetailsResponseListener (com.android.billingclient.api).
// Here it receives the products found in the stand-in catalogue.
// This is not the real Play Billing Library.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
