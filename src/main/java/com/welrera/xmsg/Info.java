package com.welrera.xmsg;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.Locale;

/**
 * The tutorial screen: a title and one text. Earn and Dapp are the same screen with their own.
 */
public class Info extends AppCompatActivity {
    private final int title, text;

    public Info() {
        this(R.string.tutorial, R.string.info_text);
    }

    Info(int title, int text) {
        this.title = title;
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showScreen(this, R.layout.activity_info);
        setTitle(title);
        ((TextView) findViewById(R.id.info_text)).setText(text);
    }

    /**
     * Sets up a screen as the others do: content transitions, the stored language (before the
     * layout is inflated), the layout, its Toolbar and the main_bg background.
     */
    static void showScreen(AppCompatActivity activity, int layout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS);
            activity.getWindow().setExitTransition(new Fade());
            activity.getWindow().setEnterTransition(new Fade());
        }
        Locale locale = new Locale(activity.getSharedPreferences("pref", MODE_PRIVATE).getString("language", "en"));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        activity.setContentView(layout);
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        activity.setSupportActionBar(toolbar);
        ImageView background = activity.findViewById(R.id.imageView3);
        Glide.with(activity).load(R.drawable.main_bg).apply(new RequestOptions().fitCenter()).into(background);
    }
}
