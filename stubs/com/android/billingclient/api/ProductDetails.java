// Stand-in for Play Billing's ProductDetails (com.android.billingclient.api).
// Here it is one product of the stand-in catalogue (catalogue.properties): id, description, price.
// This is not the real Play Billing Library.
package com.android.billingclient.api;

public class ProductDetails {

    private final String productId;
    private final String description;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String description, String formattedPrice) {
        this.productId = productId;
        this.description = description;
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public String getProductId() {
        return productId;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static class OneTimePurchaseOfferDetails {

        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
