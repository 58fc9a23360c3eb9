/*
 * Sells credits through Google Play Billing. Once the billing connection is up, it queries six
 * in-app products and shows them in a list built by CreditsAdapter, whose buy buttons call
 * purchase(). Play reports finished purchases to purchasesUpdatedListener. That listener hands
 * each new one to completePurchase, which sends the credit amount to the callable cloud function
 * "credit_android" and then consumes the purchase. Order ids of consumed purchases are kept in
 * memory, so later updates skip them.
 */
package com.welrera.xmsg;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Credits extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ProgressBar prog;
    private BillingClient mBillingClient;
    /**
     * Replaced by the query result. A purchase can only be credited if its product id appears
     * here, so purchases reported before the details arrive find no match.
     */
    private List<ProductDetails> pdList = new ArrayList<>(); // List of available products for purchase
    /**
     * Lives only as long as this activity. An order id is added only after Play confirms
     * consumption.
     */
    private ArrayList<String> processed = new ArrayList<>(); // Order ids of consumed purchases
    private FirebaseAuth mAuth;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private SharedPreferences shp;
    private SharedPreferences.Editor editor;
    private String credit_price;
    private FirebaseFunctions mFunctions;
    private Button b;
    ConsumeResponseListener consumePurchaseResponseListener;

    /**
     * Registered on the billing client at build time. It receives the outcome of every
     * launchBillingFlow call and any purchase updates Play sends later.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // A result counts only when it is OK and carries a list. Each purchase in it that has
            // not been consumed yet is completed.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    //If product is not already purchased
                    if(! processed.contains(purchase.getOrderId())){
                        completePurchase(purchase);
                    }
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Toast.makeText(Credits.this, "Purchase Cancelled", Toast.LENGTH_LONG).show();
                // Handle an error caused by a user cancelling the purchase flow.
            } else {
                Toast.makeText(Credits.this, getString(R.string.credit_error), Toast.LENGTH_LONG).show();
                // Handle any other error codes.
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_credits);
        ImageView imageView = findViewById(R.id.imageView0);
        Glide.with(this)
                .load(R.drawable.main_bg)
                .apply(new RequestOptions().fitCenter())
                .into(imageView);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        mAuth = FirebaseAuth.getInstance();
        shp = getSharedPreferences("pref", MODE_PRIVATE);
        editor = shp.edit();
        mFunctions = FirebaseFunctions.getInstance();

        prog = findViewById(R.id.progressBar4);
        recyclerView = findViewById(R.id.credits_recycler_view);

        // use a linear layout manager
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);

        // initialize the billing client
        mBillingClient = BillingClient.newBuilder(getApplicationContext()).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        // Connecting is asynchronous. Products are queried only after setup reports OK; other
        // setup results leave the progress bar showing.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {


                    // Every product is of type INAPP, a one-time product, so it must be consumed
                    // before the same product can be bought again.
                    ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("credit_1")
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("credit_2")
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("credit_4")
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("credit_6")
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("credit_7")
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("credit_9")
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build());
// Query the product details async
                    QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

                    mBillingClient.queryProductDetailsAsync(
                            productDetailsParams,
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult,
                                                                     List<ProductDetails> productDetailsList) {
                                    // The adapter is built on the callback thread, but attaching
                                    // it to the RecyclerView and hiding the progress bar are
                                    // posted to the main thread.
                                    pdList = productDetailsList;
                                    mAdapter = new CreditsAdapter(Credits.this, productDetailsList);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // update UI
                                            recyclerView.setAdapter(mAdapter);
                                            prog.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                    );
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // If the connection to the billing service drops, the user sees an error and the
                // screen is closed.
                Toast.makeText(Credits.this, getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        });
    }

    private void completePurchase(Purchase purchase) {
        // Purchases in any state other than PURCHASED, such as pending ones, are neither credited
        // nor consumed here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.d("BILLING INFO", String.valueOf(purchase.getOrderId()));
            //Purchase succeeded
            for(ProductDetails pd : pdList){
                // Only the purchase's first product id is matched against the loaded details.
                if(pd.getProductId().equals(purchase.getProducts().get(0))){
                    // The credit count is the description text before its first space. For
                    // example, "50 credits!Bonus" gives "50". A description with no space makes
                    // indexOf return -1, so substring throws. The user is identified by the
                    // Firebase phone number, and the stored "token" preference, "0" by default,
                    // goes as not_token.
                    AddCredit(mAuth.getCurrentUser().getPhoneNumber(),pd.getDescription().substring(0, pd.getDescription().indexOf(" ")),shp.getString("token","0"),
                            purchase.getProducts().get(0),purchase.getPurchaseToken());
                    // Shown as soon as the cloud call is issued, before its result is known.
                    Toast.makeText(this, getString(R.string.credit_added), Toast.LENGTH_LONG).show();
                    // Consume the purchase so that the user can purchase again
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    // Consumption frees the product to be bought again. Only a successful consume
                    // records the order id, so a failed consume is tried again on a later update.
                    ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String outToken) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                processed.add(purchase.getOrderId());
                            }
                        }
                    };
                    mBillingClient.consumeAsync(consumeParams, consumeResponseListener);

                }
            }
        }

    }
    /**
     * Invoked from the list's buy buttons. The outcome does not come back here but to
     * purchasesUpdatedListener.
     */
    public void purchase(ProductDetails product, int position){
        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(product)
                                .build()
                );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
// Launch the billing flow
        mBillingClient.launchBillingFlow(this, billingFlowParams);
    }
    /**
     * Sends one credit request to the callable function. The data map holds the keys user,
     * credits, not_token, token, sku and skuToken, and the function's reply data is returned as a
     * String.
     */
    private Task<String> AddCredit(String user, String credits, String not_token, String sku, String skuToken) {

        Map<String, Object> data = new HashMap<>();
        data.put("user", user);
        data.put("credits", credits);
        data.put("not_token", not_token);
        // This literal is sent unchanged under the key token on every call.
        data.put("token", "YOUR_FUNCTION_TOKEN");
        data.put("sku", sku);
        data.put("skuToken", skuToken);

        return mFunctions
                .getHttpsCallable("credit_android")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        // getResult rethrows when the call failed, which makes the continued task
                        // fail too. A reply that is not a String fails at the cast.
                        String result = (String) task.getResult().getData();
                        return result;
                    }
                }).addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // Only FirebaseFunctionsException failures show the error toast; other
                        // failures pass silently.
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                Toast.makeText(getApplicationContext(),getString(R.string.credit_error), Toast.LENGTH_LONG).show();
                            }

                        }


                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing service connection together with the activity.
        if(mBillingClient!=null)
            mBillingClient.endConnection();
    }

}
