/*
 * Shows the user's messages from a local store behind MessagesViewModel in a paged, newest-first
 * list, and pulls new ones from Firebase Realtime Database. onCreate works out the user's ids,
 * from a stored wallet preference or from the Firebase user, then starts an initial page load
 * whose completion schedules the first sync. A sync copies any messages waiting under the phone
 * node into the username node. It then reads the username node from the newest shown key onward,
 * saves those rows locally and prepends them through an update load. The fields page, cursor,
 * finished and loadingPage are shared by the bottom-of-list load and the update load, so page
 * offsets stay aligned after new rows push older ones down.
 */
package com.welrera.xmsg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Fade;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ValueEventListener;

import java.util.List;
import java.util.Locale;

/**
 * Serves as the list's reply listener; the row holder opens the reply screen itself right after
 * calling it.
 */
public class Main extends AppCompatActivity implements MessagesAdapter.onReplyButtonClickListener {
    private TextView noMsgs;
    /**
     * Node that a sync reads pending messages from and then deletes, unless its value starts with
     * "0x"; it equals username when a wallet is stored.
     */
    private String phone;
    /**
     * Preferences file "pref", read for the UI language and the stored wallet id.
     */
    SharedPreferences shp;
    SharedPreferences.Editor editor;
    //database
    private FirebaseAuth mAuth;
    private FirebaseDatabase mDb;
    /**
     * Root reference; syncs work on its phone and username children.
     */
    private DatabaseReference mDatabase;
    /**
     * Node that messages are copied into and then read from, ordered by key.
     */
    private String username;
    //gui
    private ProgressBar progress;
    private RecyclerView recyclerView;
    //data
    private MessagesViewModel messagesViewModel;
    //adapter
    private MessagesAdapter messagesAdapter;
    //paging
    private int page = 0;
    /**
     * Rows prepended by update loads since paging began; it shifts every later page offset.
     */
    private int cursor = 0;
    /**
     * Set once a page returns fewer than 50 rows; after that, reaching the bottom loads nothing
     * more.
     */
    private boolean finished = false;
    /**
     * True while a bottom load runs, so a rebind of the last row cannot start a second one.
     */
    private boolean loadingPage = false;
    /**
     * Successful copy writes in the current sync, checked against newTotal, the number of pending
     * messages that sync has to copy.
     */
    private long count = 0;
    private long newTotal = 0;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    /**
     * Rows the last sync saved that are new to the list; the next update load fetches this many
     * and advances cursor by it.
     */
    private long numberOfOnlineChildren;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content transitions must be requested before setContentView, so this runs first. The
        // fades apply when activities are started with scene-transition options, as the reply
        // button does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setExitTransition(new Fade());
            getWindow().setEnterTransition(new Fade());
        }
        //translation
        shp = getSharedPreferences("pref", MODE_PRIVATE);
        // The language comes from the "language" preference, default "en". It is set as the
        // default locale and on the resources before the layout is inflated, so the layout's
        // strings use it.
        Locale locale = new Locale(shp.getString("language", "en"));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        setContentView(R.layout.activity_main);
        setTitle("");

        //set background
        ImageView imageview = findViewById(R.id.imageView3);
        Glide.with(this).load(R.drawable.main_bg).apply(new RequestOptions().fitCenter()).into(imageview);
        mAuth = FirebaseAuth.getInstance();
        //database instance and reference
        mDb = FirebaseDatabase.getInstance();
        mDatabase = mDb.getReference();
        //toolbar
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        noMsgs = findViewById(R.id.noMessages);
        recyclerView = findViewById(R.id.recyclerView);

        //preferences
        editor = shp.edit();
        String wallet = shp.getString("wallet", "0");
        // A stored wallet other than the "0" default serves as both ids, so the same node is both
        // the source and the destination of a sync.
        if (!wallet.equals("0")) {
            phone = wallet;
            username = wallet;
        } else if (mAuth.getCurrentUser() != null) {
            // Reached only with no wallet stored and a signed-in Firebase user.
            phone = mAuth.getCurrentUser().getPhoneNumber();
            // Messages are stored under the uid, while pending messages are read under the phone
            // number.
            username = mAuth.getCurrentUser().getUid();

        }
        // A missing or empty id opens phone sign-in and finishes this activity. The rest of
        // onCreate is skipped.
        if (username == null || phone == null || username.equals("") || phone.equals("")) {
            Intent intent = new Intent(this, PhoneAuthActivity.class);
            startActivity(intent);
            super.onBackPressed();
            return;
        }


        //recyclerview
        recyclerView = findViewById(R.id.recyclerView);
        //adapter
        messagesAdapter = new MessagesAdapter(this, this);
        recyclerView.setAdapter(messagesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);


        //data
        messagesViewModel = ViewModelProviders.of(this).get(MessagesViewModel.class);

        mySwipeRefreshLayout = findViewById(R.id.swipe_container);
        // Pulling down runs a sync, which ends by loading only the newly saved rows into the top
        // of the list.
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        syncMessages();
                    }
                }
        );

        // Binding the last row asks for the next page, one at a time, until a short page has set
        // finished.
        messagesAdapter.setOnBottomReachedListener(new MessagesAdapter.OnBottomReachedListener() {
            @Override
            public void onBottomReached(int position) {
                // loadingPage is only cleared in FillData.onPostExecute, so binding the last row
                // again before the page arrives starts no duplicate load.
                if (!finished && !loadingPage) {
                    loadingPage = true;
                    if (!mySwipeRefreshLayout.isRefreshing()) mySwipeRefreshLayout.setRefreshing(true);
                    // Fetches the page at offset cursor + page * 50 and appends it, with no layout
                    // animation.
                    new FillData(false, false).execute();
                }
            }
        });

        // The spinner stays on until the first FillData finishes.
        if (!mySwipeRefreshLayout.isRefreshing()) mySwipeRefreshLayout.setRefreshing(true);

        //fill the recycler view with initial data
        new FillData(false, true).execute();

    }

    /**
     * Runs one local read off the main thread and hands the rows to the adapter on the main
     * thread. With update true it loads the numberOfOnlineChildren newest rows and prepends them;
     * otherwise it loads the next page and appends it. animate is true only for the first load,
     * which also plays the fall-down animation and posts a sync one second later.
     */
    public class FillData extends AsyncTask<Void, Void, List<Message>> {
        private boolean update;
        private boolean animate;

        public FillData(boolean update, boolean animate) {
            this.update = update;
            this.animate = animate;
        }

        @Override
        protected List<Message> doInBackground(Void... voids) {
            if (update) {
                List<Message> updates = messagesViewModel.getUpdates(numberOfOnlineChildren);
                // cursor grows by the prepended rows because they now sit before every later
                // offset in the newest-first order. Example: after one full page, page is 1; if 3
                // new rows are saved, cursor goes from 0 to 3 and the next page starts at 3 + 1 *
                // 50 = 53, not at 50, where it would repeat rows the first page already shows.
                cursor += numberOfOnlineChildren;
                return updates;
            } else {
                return messagesViewModel.getMsgs(page, cursor);
            }
        }

        @Override
        protected void onPostExecute(List<Message> msgs) {
            // The adapter prepends when update is true and appends otherwise; an empty adapter
            // simply takes the rows.
            messagesAdapter.setData(msgs, update);
            if (!update) {
                loadingPage = false;
                // page only advances on a non-empty result, and any short page ends paging.
                // Example: 50 rows raise page by one; 12 rows raise page and set finished; 0 rows
                // set finished only.
                if (msgs.size() > 0) page++;
                if (msgs.size() < 50) finished = true;
            }
            if (animate) {
                // This runs only after the first load. The follow-up sync is posted to the main
                // thread one second later, and its rows reach the list through an update FillData.
                runLayoutAnimation(recyclerView);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        syncMessages();
                    }
                }, 1000);
            }
            // Once any rows have arrived, the empty-list notice is hidden; nothing here shows it
            // again.
            if (msgs.size() > 0)
                noMsgs.setVisibility(View.GONE);
            // Every load stops the spinner, whether it was started by the first load, a bottom
            // load or a sync.
            mySwipeRefreshLayout.setRefreshing(false);

        }
    }

    /**
     * Applies the fall-down layout animation, then forces a full rebind so the next layout pass
     * animates every visible row.
     */
    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down);
        recyclerView.setLayoutAnimation(controller);
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    /**
     * Moves pending messages from the phone node into the username node, reads the username node
     * from startAt, saves those rows locally and prepends the new ones. startAt is the key of the
     * list's first row; an empty list gives "", and then the whole username node is read.
     */
    public void syncMessages() {
        if (!mySwipeRefreshLayout.isRefreshing()) mySwipeRefreshLayout.setRefreshing(true);
        // Read once at the start, so every callback of this sync uses the key the list had when
        // the sync began, even if loads change the list in the meantime.
        String startAt = messagesAdapter.getLastMessageKey();
        // A single-value listener: the node is read once and no listener stays attached.
        mDatabase.child(phone).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            // The follow-up read runs once, from the write whose success brings
                            // count up to newTotal. If any write fails, count never reaches
                            // newTotal, the read is skipped and the spinner stops; the next sync
                            // counts from zero again.
                            count = 0;
                            // Example: three pending children give newTotal 3, and the third
                            // successful write starts the read below.
                            newTotal = snapshot.getChildrenCount();
                            for (DataSnapshot msgSnapshot : snapshot.getChildren()) {
                                Message msg = msgSnapshot.getValue(Message.class);
                                // Each pending message is rewritten under the same key beneath
                                // username, keeping only from, time and txt.
                                mDatabase.child(username + "/" + msgSnapshot.getKey()).setValue(new SentMessage(msg.getFrom(), msg.getTime(), msg.getTxt())).addOnSuccessListener(
                                        new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                count++;
                                                if (count == newTotal) {
                                                    // A non-empty startAt limits the read to keys at or
                                                    // after the newest shown one. Firebase's startAt
                                                    // includes that key, so its row comes back too.
                                                    if (!startAt.equals("")) {
                                                        mDatabase.child(username).orderByKey().startAt(startAt).addListenerForSingleValueEvent(
                                                                new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                                        for (DataSnapshot childDS : dataSnapshot.getChildren()) {
                                                                            Message msg = childDS.getValue(Message.class);
                                                                            // The database key becomes the row id, which
                                                                            // getLastMessageKey returns as the next startAt.
                                                                            msg.setId(childDS.getKey());
                                                                            // Saves are queued on the view model's single-thread
                                                                            // executor, and getUpdates waits for the last one
                                                                            // queued before reading, so the update load sees
                                                                            // every saved row.
                                                                            messagesViewModel.saveMessage(msg);
                                                                        }
                                                                        if (startAt.equals("")) {
                                                                            numberOfOnlineChildren = dataSnapshot.getChildrenCount();
                                                                        } else {
                                                                            // The startAt row is already on screen, so it is not
                                                                            // counted. Example: the shown newest row plus 4
                                                                            // newer keys give 5 children, so
                                                                            // numberOfOnlineChildren is 4.
                                                                            numberOfOnlineChildren = dataSnapshot.getChildrenCount() - 1;
                                                                        }
                                                                        // Loads the numberOfOnlineChildren newest local rows
                                                                        // and prepends them.
                                                                        new FillData(true, false).execute();
                                                                        // Pending messages under phone are deleted only
                                                                        // after the copies and this read have succeeded. A
                                                                        // phone value that starts with "0x", in any letter
                                                                        // case, keeps its node.
                                                                        if (!phone.toLowerCase().startsWith("0x")) {
                                                                            mDatabase.child(phone).removeValue().addOnSuccessListener(
                                                                                    new OnSuccessListener<Void>() {
                                                                                        @Override
                                                                                        public void onSuccess(Void aVoid) {

                                                                                        }
                                                                                    }
                                                                            );
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onCancelled(DatabaseError databaseError) {
                                                                        // A failed read stops the spinner and shows a retry
                                                                        // message; nothing is saved, and the pending
                                                                        // messages stay under phone.
                                                                        mySwipeRefreshLayout.setRefreshing(false);
                                                                        Toast.makeText(getApplicationContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                                                                        Log.w("XMsg", "loadMessages:onCancelled", databaseError.toException());
                                                                    }
                                                                }
                                                        );
                                                    } else {
                                                        // With an empty list the whole username node is
                                                        // read, so every stored message is saved locally.
                                                        mDatabase.child(username).orderByKey().addListenerForSingleValueEvent(
                                                                new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                                        for (DataSnapshot childDS : dataSnapshot.getChildren()) {
                                                                            Message msg = childDS.getValue(Message.class);
                                                                            msg.setId(childDS.getKey());
                                                                            messagesViewModel.saveMessage(msg);
                                                                        }
                                                                        if (startAt.equals("")) {
                                                                            // In this branch startAt is empty, so every child
                                                                            // counts as new.
                                                                            numberOfOnlineChildren = dataSnapshot.getChildrenCount();
                                                                        } else {
                                                                            numberOfOnlineChildren = dataSnapshot.getChildrenCount() - 1;
                                                                        }
                                                                        new FillData(true, false).execute();
                                                                        if (!phone.toLowerCase().startsWith("0x")) {
                                                                            mDatabase.child(phone).removeValue().addOnSuccessListener(
                                                                                    new OnSuccessListener<Void>() {
                                                                                        @Override
                                                                                        public void onSuccess(Void aVoid) {

                                                                                        }
                                                                                    }
                                                                            );
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onCancelled(DatabaseError databaseError) {
                                                                        mySwipeRefreshLayout.setRefreshing(false);
                                                                        Toast.makeText(getApplicationContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                                                                        Log.w("XMsg", "loadMessages:onCancelled", databaseError.toException());
                                                                    }
                                                                }
                                                        );
                                                    }
                                                    // These are reset as soon as the read is started,
                                                    // before its result arrives.
                                                    count = 0;
                                                    newTotal = 0;
                                                }
                                            }
                                        }
                                ).addOnFailureListener(
                                        new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                // A failed write stops the spinner and shows the
                                                // retry message. The other writes carry on, and each
                                                // failure shows its own message.
                                                mySwipeRefreshLayout.setRefreshing(false);
                                                Toast.makeText(getApplicationContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                );

                            }
                        } else {
                            // With nothing pending under phone, the username node is read
                            // directly; nothing is copied or deleted.
                            if (!startAt.equals("")) {
                                mDatabase.child(username).orderByKey().startAt(startAt).addListenerForSingleValueEvent(
                                        new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot childDS : dataSnapshot.getChildren()) {
                                                    Message msg = childDS.getValue(Message.class);
                                                    msg.setId(childDS.getKey());
                                                    messagesViewModel.saveMessage(msg);
                                                }
                                                if (startAt.equals("")) {
                                                    numberOfOnlineChildren = dataSnapshot.getChildrenCount();
                                                } else {
                                                    numberOfOnlineChildren = dataSnapshot.getChildrenCount() - 1;
                                                }
                                                new FillData(true, false).execute();
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                mySwipeRefreshLayout.setRefreshing(false);
                                                Toast.makeText(getApplicationContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                                                Log.w("XMsg", "loadMessages:onCancelled", databaseError.toException());
                                            }
                                        }
                                );
                            } else {
                                mDatabase.child(username).orderByKey().addListenerForSingleValueEvent(
                                        new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot childDS : dataSnapshot.getChildren()) {
                                                    Message msg = childDS.getValue(Message.class);
                                                    msg.setId(childDS.getKey());
                                                    messagesViewModel.saveMessage(msg);
                                                }
                                                if (startAt.equals("")) {
                                                    numberOfOnlineChildren = dataSnapshot.getChildrenCount();
                                                } else {
                                                    numberOfOnlineChildren = dataSnapshot.getChildrenCount() - 1;
                                                }
                                                new FillData(true, false).execute();
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                mySwipeRefreshLayout.setRefreshing(false);
                                                Toast.makeText(getApplicationContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                                                Log.w("XMsg", "loadMessages:onCancelled", databaseError.toException());
                                            }
                                        }
                                );
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // The first read failed, so nothing was copied, saved or deleted.
                        mySwipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(getApplicationContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                        Log.w("XMsg", "loadMessages:onCancelled", databaseError.toException());
                    }
                }
        );

    }

    /**
     * Shape written for each copied message: the public fields from, time and txt become child
     * values under the message key, and extra properties found when reading are ignored.
     */
    @IgnoreExtraProperties
    public class SentMessage {
        public String from;
        public long time;
        public String txt;

        /**
         * No-argument constructor next to the field constructor, the form Firebase's object
         * mapping expects.
         */
        public SentMessage() {
        }

        public SentMessage(String mFrom, long mTime, String mTxt) {
            this.from = mFrom;
            this.time = mTime;
            this.txt = mTxt;
        }
    }

    /**
     * Left empty because the row holder opens the reply screen itself after calling this.
     */
    @Override
    public void onReplyButtonClicked(Message msg) {

    }
}
