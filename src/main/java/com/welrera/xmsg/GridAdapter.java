/*
 * Builds the settings grid: each item is a string key that bind() turns into a tile with a label,
 * an icon and a click action, and any key it does not recognise leaves the tile untouched. The
 * constructor works out the account identity once, from a stored wallet if there is one or else
 * from the signed-in Firebase user, and the sign-out, share and payment tiles then read it. Every
 * tile shares one preferences file and its editor. Sign-out runs in a fixed order: remove the push
 * token, sign out of the services, clear preferences, then wipe the local message store in the
 * background before opening the phone sign-in screen.
 */
package com.welrera.xmsg;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridViewHolder> {
    private int lastPosition = -1;
    /**
     * Most tiles cast this to Activity, and the rate and messages tiles cast it to HomeActivity,
     * so the adapter must be built with that activity as its context.
     */
    private Context context;
    /**
     * Starts as an empty list rather than null, so setData copies into this same list instead of
     * taking over the caller's list.
     */
    private List<String> data = new ArrayList<>();
    private onReplyButtonClickListener onReplyClick;
    private LayoutInflater layoutInflater;
    /**
     * The one "pref" file that every tile reads and writes: language, username, wallet, phone and
     * the ads flag.
     */
    private SharedPreferences shp;
    /**
     * A single editor shared by every listener; each change is written only when that listener
     * calls apply().
     */
    private SharedPreferences.Editor editor;
    private FirebaseAuth mAuth;
    /**
     * Root of the "tokens" node, whose children are keyed by username; sign-out deletes the
     * current user's child.
     */
    private DatabaseReference tokenRef;
    /**
     * Set only in the constructor, so they keep the identity from when the adapter was made even
     * if the stored wallet changes later.
     */
    private String username,phone;

    public GridAdapter(Context context, onReplyButtonClickListener onReplyButtonClickListener) {
        this.context = context;
        this.onReplyClick = onReplyButtonClickListener;
        // Fetched once and reused for every inflate in onCreateViewHolder.
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        shp = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        editor = shp.edit();
        mAuth=FirebaseAuth.getInstance();
        tokenRef=FirebaseDatabase.getInstance().getReference("tokens");
        // A stored wallet address stands in for both the phone number and the user id
        String wallet=shp.getString("wallet","0");
        // "0" is the default returned when no wallet is stored, so any other value counts as a
        // wallet login; for example a stored "0xab12" makes both phone and username "0xab12".
        if (!wallet.equals("0")){
            phone=wallet;username=wallet;
        }else{
            // With no wallet stored, this branch expects a signed-in Firebase user and takes the
            // phone number and uid from it.
            phone=mAuth.getCurrentUser().getPhoneNumber();
            username=mAuth.getCurrentUser().getUid();
        }
    }

    public GridViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the returned view to the grid
        // itself.
        final View view = layoutInflater.inflate(R.layout.layout_grid_item, viewGroup, false);
        return new GridViewHolder(view);

    }

    public void onBindViewHolder(GridViewHolder gridViewHolder, int position) {
        // Calls bind on every bind, not just on create, because holders are recycled and the
        // label, icon and listener must all be replaced for the new key.
        gridViewHolder.bind(data.get(position));
        setAnimation(gridViewHolder.itemView, position);
    }

    /**
     * Replaces the contents in place but does not notify observers, so the caller has to trigger a
     * notify call before the grid redraws.
     */
    public void setData(List<String> data) {
        if (this.data != null) {
            this.data.clear();
            this.data.addAll(data);
        } else {
            this.data = data;
        }
    }

    public int getItemCount() {
        // One tile per key in data.
        return data.size();
    }

    private void setAnimation(View viewToAnimate, int position) {
    }

    /**
     * Callback type that takes a single string; the holder implements it as well.
     */
    public interface onReplyButtonClickListener {
        void onReplyButtonClicked(String str);
    }

    /**
     * Inner (non-static) class, so its listeners can reach the adapter's context, preferences,
     * editor, auth and identity fields directly.
     */
    class GridViewHolder extends RecyclerView.ViewHolder implements onReplyButtonClickListener {
        private ImageView icon;
        private TextView txt;
        private View itemView;
        private ConstraintLayout gridHolder;

        /**
         * Looks up the three child views once per holder so that bind does not search the layout
         * again.
         */
        GridViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.icon = itemView.findViewById(R.id.grid_icon);
            this.txt = itemView.findViewById(R.id.grid_text);
            this.gridHolder = itemView.findViewById(R.id.grid_item_holder);
        }

        /**
         * Each case sets the text, the icon and a click listener on the whole item holder, then
         * returns; the default case changes nothing, so a recycled holder given an unknown key
         * keeps its previous tile.
         */
        void bind(String option) {
            switch (option) {
                case "sign_out":
                    this.txt.setText(R.string.sign_out_option);
                    this.icon.setImageResource(R.drawable.sign_out);
                    gridHolder.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            // The dialog's wording comes from the stored language; if it is
                            // neither "en" nor "ar", no dialog is shown and the tap does nothing.
                            String language = shp.getString("language", "en");
                            if (language.equals("en")) {
                                builder.setMessage("Are you sure?!").setTitle("Sign Out").setCancelable(true).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // The token is removed before signing out, while username
                                        // still names the node; for a wallet login the node key is
                                        // the wallet string.
                                        if (mAuth!=null && username!=null && !username.equals("")){
                                            tokenRef.child(username).removeValue();
                                        }
                                        // The wallet connection's signOut is wrapped in try/catch
                                        // so that a failure there is only logged and the
                                        // preference clearing and data wipe below still run.
                                        mAuth.signOut();
                                        try {
                                            PhoneAuthActivity.wc.signOut();
                                        }catch (Exception e){
                                            Log.e("Signout",e.getMessage());
                                        }
                                        // Removing these keys resets the wallet check in the
                                        // constructor to the "0" default for the next adapter.
                                        editor.remove("username");
                                        editor.remove("wallet"); editor.remove("phone");
                                        // apply() saves the preferences asynchronously, so the
                                        // background wipe can start right away.
                                        editor.apply();
                                        // Deletes the stored messages off the main thread, then
                                        // opens the sign-in screen and closes this one.
                                        new DeleteData(context).execute();

                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                                builder.create().show();
                            } else if (language.equals("ar")) {
                                // Arabic version of the same confirm dialog; its Yes button runs
                                // the same steps as the English branch, so the two must be changed
                                // together.
                                builder.setMessage("هل انت متأكد؟!").setTitle("تسجيل الخروج").setCancelable(true).setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (mAuth!=null && username!=null && !username.equals("")){
                                            tokenRef.child(username).removeValue();
                                        }
                                        mAuth.signOut();
                                        try {
                                            PhoneAuthActivity.wc.signOut();
                                        }catch (Exception e){
                                            Log.e("Signout",e.getMessage());
                                        }
                                        editor.remove("username");
                                        editor.remove("phone"); editor.remove("wallet");
                                        editor.apply();
                                        new DeleteData(context).execute();
                                    }
                                }).setNegativeButton("لا", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                                builder.create().show();
                            }
                        }
                    });

                    return;
                case "edit_user":
                    this.txt.setText(GridAdapter.this.context.getString(R.string.edit_user_option));
                    this.icon.setImageResource(R.drawable.edit_user);
                    this.gridHolder.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // From Lollipop on, the activity opens with a scene transition; the
                            // result goes back to the hosting activity's onActivityResult with
                            // request code 423.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                ((Activity) context).startActivityForResult(new Intent(context, Create_Username.class), 423, ActivityOptions.makeSceneTransitionAnimation((Activity) context).toBundle());
                            else
                                ((Activity) context).startActivityForResult(new Intent(context, Create_Username.class), 423);
                        }
                    });

                    return;
                case "tutorial":
                    this.txt.setText(R.string.tutorial);
                    this.icon.setImageResource(R.drawable.tutorial);
                    this.gridHolder.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            context.startActivity(new Intent(context, Info.class));
                        }
                    });
                    return;
                case "rate":
                    this.txt.setText(R.string.rate_option);
                    this.icon.setImageResource(R.drawable.rate);
                    this.gridHolder.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Requests the in-app review flow; if that request fails, the app's
                            // own Rate screen opens instead.
                            ReviewManager manager = ReviewManagerFactory.create(context);
                            Task<ReviewInfo> request = manager.requestReviewFlow();
                            request.addOnCompleteListener(task -> {
                                if (task.isSuccessful())
                                {
                                    ReviewInfo reviewInfo = task.getResult();
                                    // The review flow needs an Activity, so this relies on the
                                    // context being HomeActivity; its completion listener does
                                    // nothing with the result.
                                    Task<Void> flow = manager.launchReviewFlow((HomeActivity)context, reviewInfo);
                                    flow.addOnCompleteListener(task1 -> {
                                    });
                                }
                                else
                                {
                                    context.startActivity(new Intent(context, Rate.class));
                                }
                            });
                        }
                    });
                    return;
                case "like":
                    this.txt.setText(R.string.like_option);
                    this.icon.setImageResource(R.drawable.like);
                    this.gridHolder.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Opens the page with a view intent, so whatever app handles web links
                            // shows it.
                            Uri intentUri = Uri.parse("https://www.facebook.com/exampleapp");
                            context.startActivity(new Intent(Intent.ACTION_VIEW, intentUri));
                        }
                    });
                    return;
                case "tg":
                    this.txt.setText(R.string.tg_option);
                    this.icon.setImageResource(R.drawable.tg);
                    this.gridHolder.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Same as the like tile: a view intent hands the link to whatever app
                            // can open it.
                            Uri uri = Uri.parse("https://t.me/Example_Community");
                            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }
                    });
                    return;
                case "earn":
                    this.txt.setText(R.string.earn_option);
                    this.icon.setImageResource(R.drawable.earn);
                    this.gridHolder.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Opens the Earn screen with request code 423, the same code used by
                            // the edit, credit, payment and share tiles.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ((Activity) context).startActivityForResult(new Intent(context, Earn.class), 423, ActivityOptions.makeSceneTransitionAnimation((Activity) context).toBundle());
                            } else {
                                ((Activity) context).startActivityForResult(new Intent(context, Earn.class), 423);
                            }
                        }
                    });
                    return;
                case "credit":
                    this.txt.setText("credit");
                    this.icon.setImageResource(R.drawable.rate);
                    this.gridHolder.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Opens the Credits screen with request code 423, with a scene
                            // transition from Lollipop on.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                ((Activity) context).startActivityForResult(new Intent(context, Credits.class), 423, ActivityOptions.makeSceneTransitionAnimation((Activity) context).toBundle());
                            else
                                ((Activity) context).startActivityForResult(new Intent(context, Credits.class), 423);
                        }
                    });
                    return;
                case "payment":
                    this.txt.setText(R.string.payment);
                    this.icon.setImageResource(R.drawable.payment);
                    this.gridHolder.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Wallet accounts pay through the dapp screen, others through credits
                            if (phone.toLowerCase().startsWith("0x")){
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    ((Activity) context).startActivityForResult(new Intent(context, Dapp.class), 423, ActivityOptions.makeSceneTransitionAnimation((Activity) context).toBundle());
                                else
                                    ((Activity) context).startActivityForResult(new Intent(context, Dapp.class), 423);
                            }else{
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    ((Activity) context).startActivityForResult(new Intent(context, Credits.class), 423, ActivityOptions.makeSceneTransitionAnimation((Activity) context).toBundle());
                                else
                                    ((Activity) context).startActivityForResult(new Intent(context, Credits.class), 423);
                            }
                        }
                    });
                    return;
                case "new_message":
                    this.txt.setText(R.string.new_message_option);
                    this.icon.setImageResource(R.drawable.new_message);
                    this.gridHolder.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Switches the default locale and this context's resources to English
                            // before opening the compose screen; the stored "language" preference
                            // is left unchanged.
                            Locale locale = new Locale("en");
                            Locale.setDefault(locale);
                            Configuration configuration = new Configuration();
                            configuration.locale = locale;
                            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
                            // Request code 422 sets this screen's result apart from the 423
                            // screens.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                ((Activity) context).startActivityForResult(new Intent(context, NewMessage.class), 422, ActivityOptions.makeSceneTransitionAnimation((Activity) context).toBundle());
                            else
                                ((Activity) context).startActivityForResult(new Intent(context, NewMessage.class), 422);
                        }
                    });
                    return;
                case "messages":
                    this.txt.setText(R.string.messages_option);
                    this.icon.setImageResource(R.drawable.my_messages);
                    this.gridHolder.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Shows the loaded interstitial unless the "ads" preference is 1; when
                            // the ad is shown, this listener does not itself open Main.
                            if (HomeActivity.mInterstitialAd_messages != null && shp.getInt("ads",0)!=1) {
                                HomeActivity.mInterstitialAd_messages.show((HomeActivity) context);
                            } else {
                                // With no ad shown, Main opens directly with request code 421.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    ((Activity) context).startActivityForResult(new Intent(context, Main.class), 421, ActivityOptions.makeSceneTransitionAnimation((Activity) context).toBundle());
                                else ((Activity) context).startActivityForResult(new Intent(context, Main.class), 421);
                            }
                        }
                    });

                    return;
                case "share":
                    this.txt.setText(R.string.share_option);
                    this.icon.setImageResource(R.drawable.share);
                    this.gridHolder.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Sharing needs a username; an empty one sends the user to
                            // Create_Username instead, with request code 423.
                            String name=shp.getString("username","");
                            if (!name.equals("")){
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                // FLAG_ACTIVITY_NEW_DOCUMENT lets the chooser's target open as its
                                // own task entry in recents.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                intent.putExtra(Intent.EXTRA_SUBJECT, "XMessage");
                                // The shared text is a profile link made from the stored username;
                                // for example "ali" gives ".../user/ali".
                                intent.putExtra(Intent.EXTRA_TEXT, "https://share.example/user/"+name);
                                context.startActivity(Intent.createChooser(intent, "Share link!"));

                            }else{
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    ((Activity) context).startActivityForResult(new Intent(context, Create_Username.class), 423, ActivityOptions.makeSceneTransitionAnimation((Activity) context).toBundle());
                                else
                                    ((Activity) context).startActivityForResult(new Intent(context, Create_Username.class), 423);
                            }
                        }
                    });
                    return;
                case "language":
                    this.txt.setText(R.string.language);
                    this.icon.setImageResource(R.drawable.language);
                    this.gridHolder.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Each branch offers to switch to the other language, so the dialog
                            // toggles between "en" and "ar"; any other stored value shows nothing.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            String language = shp.getString("language", "en");
                            if (language.equals("en")) {
                                builder.setMessage("Change language to ARABIC?")
                                        .setTitle("Language")
                                        .setCancelable(true)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Sets the default locale and updates this context's
                                                // resources so that strings load in Arabic before
                                                // the restart below.
                                                Locale locale = new Locale("ar");
                                                Locale.setDefault(locale);
                                                Configuration configuration = new Configuration();
                                                configuration.locale = locale;
                                                context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
                                                // Saves the choice so later dialogs and the sign-out
                                                // wording follow it.
                                                editor.putString("language", "ar");
                                                editor.apply();
                                                ((Activity) context).startActivity(new Intent(((Activity) context).getIntent()));
                                                ((Activity) context).onBackPressed();
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        });
                                builder.create().show();
                            } else if (language.equals("ar")) {
                                builder.setMessage("تغيير اللغة الى الانجليزية؟")
                                        .setTitle("اللغة")
                                        .setCancelable(true)
                                        .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Mirror of the English branch: switches to English,
                                                // saves "en" and restarts the activity the same way.
                                                Locale locale = new Locale("en");
                                                Locale.setDefault(locale);
                                                Configuration configuration = new Configuration();
                                                configuration.locale = locale;
                                                context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
                                                editor.putString("language", "en");
                                                editor.apply();
                                                ((Activity) context).startActivity(new Intent(((Activity) context).getIntent()));
                                                ((Activity) context).onBackPressed();
                                            }
                                        })
                                        .setNegativeButton("لا", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        });
                                builder.create().show();
                            }
                        }
                    });

                    return;
                default:
                    break;
            }

        }

        public void onReplyButtonClicked(String str) {
        }

        /**
         * Runs on a worker thread because Room by default rejects queries on the main thread;
         * onPostExecute then runs on the UI thread.
         */
        public class DeleteData extends AsyncTask<Void, Void, Void> {

            /**
             * Shadows the adapter's context; the one passed in must be an Activity, since
             * onPostExecute casts it.
             */
            private Context context;

            public DeleteData(Context context) {
                this.context = context;
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Clears the whole local message table, so no messages from the signed-out account
                // stay on the device.
                RoomDatabase.getInstance(context).msgsDao().deleteAll();
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // Opens the phone sign-in screen only after the delete finishes, and then backs
                // out of the current activity.
                context.startActivity(new Intent(context, PhoneAuthActivity.class));
                ((Activity) context).onBackPressed();
            }
        }

    }
}
