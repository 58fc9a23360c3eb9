// Stand-in for Play Billing's BillingClient (com.android.billingclient.api).
// Here it connects at once, answers product queries from catalogue.properties, lets every
// billing flow end unpaid (USER_CANCELED) and consumes tokens it is given. It never makes a
// purchase. Callbacks are posted to the main thread. This is not the real Play Billing Library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    /** Answers with the requested products found in the catalogue, in request order. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            final ProductDetailsResponseListener listener) {
        if (!connected) {
            postDetails(listener, result(BillingResponseCode.SERVICE_UNAVAILABLE, "Not connected."),
                    new ArrayList<ProductDetails>());
            return;
        }
        Properties catalogue = loadCatalogue();
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            String id = product.getProductId();
            String price = catalogue.getProperty(id + ".price");
            String description = catalogue.getProperty(id + ".description");
            if (ProductType.INAPP.equals(product.getProductType()) && price != null && description != null) {
                found.add(new ProductDetails(id, description, price));
            }
        }
        postDetails(listener, result(BillingResponseCode.OK, ""), found);
    }

    /** Opens no store screen: the flow is reported as cancelled, so nothing is bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result(BillingResponseCode.SERVICE_UNAVAILABLE, "Not connected.");
        }
        if (params.getProductDetailsParamsList().isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product given.");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchasesUpdatedListener != null) {
                    purchasesUpdatedListener.onPurchasesUpdated(
                            result(BillingResponseCode.USER_CANCELED, "User canceled."), null);
                }
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final BillingResult answer = connected
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_UNAVAILABLE, "Not connected.");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(answer, token);
            }
        });
    }

    private void postDetails(final ProductDetailsResponseListener listener,
            final BillingResult answer, final List<ProductDetails> details) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(answer, details);
            }
        });
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static Properties loadCatalogue() {
        Properties catalogue = new Properties();
        InputStream in = BillingClient.class.getResourceAsStream("catalogue.properties");
        if (in == null) {
            throw new IllegalStateException("catalogue.properties is not on the class path");
        }
        try {
            catalogue.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("catalogue.properties could not be read", e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        return catalogue;
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
