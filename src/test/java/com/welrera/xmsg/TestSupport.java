package com.welrera.xmsg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Steps the tests share: a clean start, sign-in through the sign-in screen, the Firebase tree,
 * waiting for background work, and the push server's POSTs.
 */
class TestSupport {
    /** Bodies of the POSTs made to the push server, in order. */
    static final List<String> pushes = new ArrayList<>();

    /** Forgets what an earlier test left in the process: user, Firebase tree, local store. */
    static void reset() throws Exception {
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
        Field room = RoomDatabase.class.getDeclaredField("INSTANCE");
        room.setAccessible(true);
        room.set(null, null);
        // The view-model factory keeps the first test's Application, and with it that test's store.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        PhoneAuthActivity.receiving_user = "";
        synchronized (pushes) {
            pushes.clear();
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as background tasks finish. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static <T extends Activity> T start(Class<T> type) {
        return start(type, null);
    }

    /** Signs in with a phone number on the sign-in screen (its home screen isn't kept); returns the uid. */
    static String signIn(String phone) {
        PhoneAuthActivity screen = start(PhoneAuthActivity.class);
        ((EditText) screen.findViewById(R.id.phone_number)).setText(phone);
        screen.findViewById(R.id.sign_in_btn).performClick();
        idle();
        shadowOf(screen).getNextStartedActivity();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /** The value at a path of the Firebase tree: a map for a node, null when absent. */
    static Object read(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /** Records POSTs to the push server instead of sending them; this network reaches none. */
    static void capturePushes() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    return new HttpURLConnection(url) {
                        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

                        @Override
                        public OutputStream getOutputStream() {
                            return body;
                        }

                        @Override
                        public int getResponseCode() {
                            synchronized (pushes) {
                                pushes.add(url + " " + body);
                            }
                            return 200;
                        }

                        @Override
                        public void connect() {
                        }

                        @Override
                        public void disconnect() {
                        }

                        @Override
                        public boolean usingProxy() {
                            return false;
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // The factory is set once a process; later tests share it.
        }
    }
}
