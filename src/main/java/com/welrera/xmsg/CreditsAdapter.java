package com.welrera.xmsg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * Shows one row per product, with price and description, and a buy button that forwards to
 * Credits.purchase.
 */
public class CreditsAdapter extends RecyclerView.Adapter<CreditsAdapter.MyViewHolder> {
    private List<ProductDetails> mDataset;
    /**
     * This is static, so the context of the most recently constructed adapter is the one every buy
     * button uses. It must be a Credits activity.
     */
    private static Context context;


    // Provide a suitable constructor (depends on the kind of dataset)
    public CreditsAdapter(Context context1, List<ProductDetails> myDataset) {
        mDataset = myDataset;
        context = context1;
    }
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView price, txt;
        public Button buy;
        private View itemView;

        public MyViewHolder(View v) {
            super(v);

            price = v.findViewById(R.id.price);
            txt = v.findViewById(R.id.offertxt);
            buy = v.findViewById(R.id.buy);

        }
        void bind(final ProductDetails item, int position) {
            // Offer details are present for the one-time (INAPP) products that Credits queries.
            price.setText(item.getOneTimePurchaseOfferDetails().getFormattedPrice());
            // Each "!" becomes a line break, e.g. "50 credits!Best value" shows on two lines.
            txt.setText(item.getDescription().replaceAll("!", " \n "));
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                 ((Credits)context).purchase(item,position);
                }
            });


        }


    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_purchase_item, parent, false);

        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.bind(mDataset.get(position), position);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

}
