/*
 * Adapter for the message list: it inflates one row per message, fills in the text and a formatted
 * time, and opens the reply screen from the row's button. Rows are kept newest first in data.
 * setData appends pages at the end and prepends updates at the front, and getLastMessageKey reads
 * the front row's id for the next sync. Binding the last row calls the bottom-reached listener,
 * which is how the activity knows to load the next page, so that listener must be set before any
 * row binds.
 */
package com.welrera.xmsg;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageViewHolder> {
    private LayoutInflater layoutInflater;
    private Context context;
    private onReplyButtonClickListener onReplyButtonClickListener;
    /**
     * Highest position that has already played the fade-in; rows at or below it bind without
     * animating.
     */
    private int lastPosition = -1;
    /**
     * Rows on screen, newest first; index 0 is the newest.
     */
    private List<Message> data = new ArrayList<>();
    private List<Message> oldData = new ArrayList<>();

    public interface onReplyButtonClickListener {
        void onReplyButtonClicked(Message msg);
    }

    public MessagesAdapter(Context context, onReplyButtonClickListener onReplyButtonClickListener) {
        this.context = context;
        this.onReplyButtonClickListener = onReplyButtonClickListener;
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public interface OnBottomReachedListener {
        void onBottomReached(int position);
    }

    /**
     * Must be set before the first bind, because onBindViewHolder calls it without a null check.
     */
    OnBottomReachedListener onBottomReachedListener;

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        this.onBottomReachedListener = onBottomReachedListener;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.layout_message_item, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, final int position) {
        holder.bind(data.get(position));
        setAnimation(holder.itemView, position);

        // Every bind of the last position reports the bottom, rebinds included, so the receiver
        // must ignore repeats; the activity does this with finished and loadingPage.
        if (position == data.size() - 1) {
            //we are at the end
            onBottomReachedListener.onBottomReached(position);
        }

    }

    private void setAnimation(View viewToAnimate, int position) {
        // Example: scrolling down binds 0 to 7 with fades, leaving lastPosition at 7; scrolling
        // back up then binds 3 without a fade.
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    class MessageViewHolder extends RecyclerView.ViewHolder implements onReplyButtonClickListener {
        private TextView txt;
        private TextView time;
        private Button btnReply;
        private View itemView;

        MessageViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            txt = itemView.findViewById(R.id.txt);
            time = itemView.findViewById(R.id.time);
            btnReply = itemView.findViewById(R.id.btnReply);
        }

        void bind(final Message msg) {
            // A null row leaves the recycled views showing whatever they held before.
            if (msg != null) {
                btnReply.setTransformationMethod(null);//remove uppercase in button text
                txt.setText(msg.getTxt());
                Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                // The stored time is in seconds, and multiplying by 1000L gives milliseconds in
                // long arithmetic. Example: 1,700,000,000 s becomes 1,700,000,000,000 ms.
                calendar.setTimeInMillis(msg.getTime() * 1000L);
                // HH is the 24-hour clock, so morning and afternoon times differ.
                String date = DateFormat.format("HH:mm dd-MM-yyyy", calendar).toString();
                time.setText(date);
                // The activity's callback runs first, then this holder opens the reply screen;
                // neither runs when the adapter was given no listener.
                btnReply.setOnClickListener(v -> {
                    if (onReplyButtonClickListener != null) {
                        onReplyButtonClickListener.onReplyButtonClicked(msg);
                        onReplyButtonClicked(msg);
                    }
                });
            }
        }


        @Override
        public void onReplyButtonClicked(Message msg) {
            // context must be the hosting Activity, since it is cast in order to start the reply
            // screen with request code 111.
            Intent intent = new Intent(context, Reply.class);
            intent.putExtra("from", msg.getFrom());
            // From Lollipop on, the start carries a scene transition. Before that, the options
            // bundle only repeats the sender, which the intent extra already carries.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bundle b = ActivityOptions.makeSceneTransitionAnimation(
                        (Activity) context).toBundle();
                ((Activity) context).startActivityForResult(intent, 111, b);
            } else {
                Bundle b = new Bundle();
                b.putString("from", msg.getFrom());
                ((Activity) context).startActivityForResult(intent, 111, b);
            }
        }
    }

    public String getLastMessageKey() {
        // The front row is the newest because updates are prepended. An empty list gives "", which
        // makes the next sync read the whole node.
        if (data != null && data.size() > 0)
            return data.get(0).getId();
        return "";
    }

    /**
     * Matches rows by id, tolerating null ids through TextUtils.equals, and compares their
     * contents with Message.equals.
     */
    class PostDiffCallback extends DiffUtil.Callback {

        private final List<Message> oldMessages, newMessages;

        public PostDiffCallback(List<Message> oldMessages, List<Message> newMessages) {
            this.oldMessages = oldMessages;
            this.newMessages = newMessages;
        }

        @Override
        public int getOldListSize() {
            return oldMessages.size();
        }

        @Override
        public int getNewListSize() {
            return newMessages.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return TextUtils.equals(oldMessages.get(oldItemPosition).getId(), newMessages.get(newItemPosition).getId());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldMessages.get(oldItemPosition).equals(newMessages.get(newItemPosition));
        }
    }

    public void setData(List<Message> newData, boolean update) {
        if (data != null) {
            //if data table is empty
            if (data.size() == 0) {
                // An empty list takes the new rows as they are, whatever update says.
                data.clear();
                data.addAll(newData);
            } else {
                //update
                if (update) {
                    // Updates arrive newest first and go in front, so the whole list stays newest
                    // first.
                    data.addAll(0, newData);
                } else {
                    data.addAll(data.size(), newData);
                }
            }
            // An empty result triggers no redraw.
            if (newData.size() > 0) notifyDataSetChanged();
        } else {
            data = newData;
        }

    }


}
