/*
 * Drives the NewMessage screen under Robolectric against the Firebase tree that TestSupport
 * clears, writes and reads. Each test starts signed in as PHONE, fills the screen's fields and
 * clicks a send button, then idles the main looper so listeners and posted work finish before the
 * tree, toasts, dialogs or captured pushes are checked. The nested provider answers contact
 * queries, so a picker result can be traced into the number field and the country picker.
 */
package com.welrera.xmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.hbb20.CountryCodePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** NewMessage: sending by phone or username, SMS requests, notifications, contacts, links, language. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageTest {
    private static final String PHONE = "+15551234567";
    /**
     * Firebase uid from setUp's sign-in, which each stored message must carry in its from field;
     * signing in again with PHONE is expected to give the same uid.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        // Clears the user, the tree, the local store and the captured pushes before signing in as
        // the sender.
        TestSupport.reset();
        uid = TestSupport.signIn(PHONE);
    }

    @Test
    public void byPhoneTheMessageLandsUnderTheNumberAndItsTokenIsNotified() throws Exception {
        TestSupport.capturePushes();
        // Signs in as the receiver and opens the home screen, then switches back to the sender;
        // the final check expects the token read from tokens/+447700900123/android.
        TestSupport.signIn("+447700900123");
        TestSupport.start(HomeActivity.class);
        TestSupport.signIn(PHONE);
        NewMessage screen = TestSupport.start(NewMessage.class);
        EditText number = screen.findViewById(R.id.receiver_number);
        EditText txt = screen.findViewById(R.id.txt);
        ((CountryCodePicker) screen.findViewById(R.id.ccp)).setCountryForPhoneCode(44);
        // The error shows as soon as the text holds a non-digit, before any send.
        number.setText("7700a");
        assertEquals("Numbers Only", number.getError());
        txt.setText("hi");
        send(screen, R.id.send);
        number.setText("");
        assertEquals("Required", number.getError());
        // With the message emptied as well, the send fails on the text field.
        txt.setText("");
        send(screen, R.id.send);
        assertEquals("Required", txt.getError());
        // Neither failed send wrote a node under the code joined to the bad or empty number.
        assertNull(TestSupport.read("+447700a"));
        assertNull(TestSupport.read("+44"));

        number.setText("7700900123");
        txt.setText("hello");
        send(screen, R.id.send);
        assertEquals("Message Sent", ShadowToast.getTextOfLatestToast());
        Map<?, ?> msg = onlyChild("+447700900123");
        assertEquals(uid, msg.get("from"));
        assertEquals("hello", msg.get("txt"));
        // time is in seconds: current millis divided by 1000 must lie within 60 of it.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - ((Number) msg.get("time")).longValue()) < 60);
        assertTrue(screen.isFinishing());
        // The push goes out off the main thread, so this polls until exactly one body is recorded.
        TestSupport.waitFor(() -> TestSupport.pushes.size() == 1);
        String token = (String) TestSupport.read("tokens/+447700900123/android");
        assertTrue(TestSupport.pushes.get(0), TestSupport.pushes.get(0).contains("\"to\": \"" + token + "\""));
    }

    @Test
    public void byUsernameTheOwnerGetsItAndEachTokenIsNotified() throws Exception {
        TestSupport.capturePushes();
        // bob maps to the key owner2, under which both the message and the tokens are looked up.
        TestSupport.write("users/bob", Collections.singletonMap("phone", "owner2"));
        Map<String, Object> tokens = new HashMap<>();
        tokens.put("android", "t1");
        tokens.put("web", "t2");
        TestSupport.write("tokens/owner2", tokens);
        NewMessage screen = TestSupport.start(NewMessage.class);
        userTab(screen);
        EditText user = screen.findViewById(R.id.receiver_user);
        ((EditText) screen.findViewById(R.id.to_user_txt)).setText("hey");
        user.setText("nobody");
        send(screen, R.id.send_to_user);
        assertEquals("User does not exist", user.getError());

        user.setText("bob");
        send(screen, R.id.send_to_user);
        // The message lands under the owner key, not under the username.
        Map<?, ?> msg = onlyChild("owner2");
        assertEquals(uid, msg.get("from"));
        assertEquals("hey", msg.get("txt"));
        TestSupport.waitFor(() -> TestSupport.pushes.size() == 2);
        // Bodies are joined by newlines, so in each pattern [^\n]* keeps the click target and the
        // "to" field within one push: t1 gets Respond_to_notification and t2 the web link.
        String all = String.join("\n", TestSupport.pushes);
        assertTrue(all, all.matches("(?s).*Respond_to_notification[^\\n]*\"to\": \"t1\".*"));
        assertTrue(all, all.matches("(?s).*https://messenger.example/\"[^\\n]*\"to\": \"t2\".*"));
    }

    @Test
    public void smsRequestWhenCreditsCoverTheSegmentsElseTheDialog() {
        // One credit covers the one-segment text below but not the 150-letter one later.
        TestSupport.write("credits/" + PHONE, Collections.singletonMap("credits", 1));
        NewMessage screen = TestSupport.start(NewMessage.class);
        CheckBox sms = screen.findViewById(R.id.sms_phone);
        assertTrue(sms.isEnabled());
        sms.setChecked(true);
        ((EditText) screen.findViewById(R.id.receiver_number)).setText("5550001111");
        ((EditText) screen.findViewById(R.id.txt)).setText("short");
        send(screen, R.id.send);
        // The request is stored under the sender's number, with the receiver completed by the
        // default +1 code.
        Map<?, ?> request = (Map<?, ?>) TestSupport.read("sms/" + PHONE);
        assertEquals("+15550001111", request.get("to"));
        assertEquals(PHONE, request.get("currentUser"));
        assertEquals("short", request.get("txt"));
        assertEquals(1L, ((Number) request.get("segments")).longValue());
        assertEquals("phone", request.get("type"));
        assertEquals(screen.getSharedPreferences("pref", 0).getString("token", "0"), request.get("token"));
        // Sending an SMS also sets used_sms in the pref store.
        assertTrue(screen.getSharedPreferences("pref", 0).getBoolean("used_sms", false));

        // Clears the first request so that the refusal below shows as an absent sms node.
        TestSupport.write("sms", null);
        TestSupport.write("users/bob", Collections.singletonMap("phone", "owner2"));
        screen = TestSupport.start(NewMessage.class);
        userTab(screen);
        ((CheckBox) screen.findViewById(R.id.sms_user)).setChecked(true);
        ((EditText) screen.findViewById(R.id.receiver_user)).setText("bob");
        ((EditText) screen.findViewById(R.id.to_user_txt)).setText(repeat("a", 150));
        send(screen, R.id.send_to_user);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("You do not have enough credits"));
        // The refused SMS writes no request, yet the ordinary message still reaches owner2.
        assertNull(TestSupport.read("sms"));
        onlyChild("owner2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void counterCountsGsmAndNonGsmSegments() {
        NewMessage screen = TestSupport.start(NewMessage.class);
        TextView counter = screen.findViewById(R.id.counter);
        EditText txt = screen.findViewById(R.id.txt);
        ((CheckBox) screen.findViewById(R.id.sms_phone)).setChecked(true);
        assertEquals(View.VISIBLE, counter.getVisibility());
        // With the box ticked the counter reads length/segments: 100 plain letters fit one segment
        // and 150 need two, while 40 of the non-GSM letter fit one and 60 need two.
        txt.setText(repeat("a", 100));
        assertEquals("100/1", counter.getText().toString());
        txt.setText(repeat("a", 150));
        assertEquals("150/2", counter.getText().toString());
        txt.setText(repeat("ب", 40));
        assertEquals("40/1", counter.getText().toString());
        txt.setText(repeat("ب", 60));
        assertEquals("60/2", counter.getText().toString());

        // The username tab has its own counter, bound to its own text and box, which counts the
        // same way.
        userTab(screen);
        TextView counterUser = screen.findViewById(R.id.counter_by_user);
        ((CheckBox) screen.findViewById(R.id.sms_user)).setChecked(true);
        ((EditText) screen.findViewById(R.id.to_user_txt)).setText(repeat("ب", 60));
        assertEquals("60/2", counterUser.getText().toString());
    }

    @Test
    public void pickedContactFillsTheNumberWithItsCountry() {
        // Registers the provider class below under the contacts authority, so the screen's contact
        // queries reach it.
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(Contacts.class).create(info);
        // Granted up front, so the click below is expected to start the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        NewMessage screen = TestSupport.start(NewMessage.class);
        screen.findViewById(R.id.contact_btn).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());

        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        EditText number = screen.findViewById(R.id.receiver_number);
        CountryCodePicker ccp = screen.findViewById(R.id.ccp);
        // Both stored forms, with spaces, a hyphen and a + or 00 prefix, must give the bare
        // national number and code 44 with no field error.
        for (String stored : new String[] {"+44 7700 900-123", "0044 7700 900123"}) {
            Contacts.number = stored;
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
            TestSupport.idle();
            assertEquals(stored, "7700900123", number.getText().toString());
            assertEquals(stored, "44", ccp.getSelectedCountryCode());
            assertNull(number.getError());
            // Resets the picker to 1 so that the next round must set 44 again.
            ccp.setCountryForPhoneCode(1);
        }
    }

    @Test
    public void shareLinkAndDynamicLinkFillTheUsernameTab() {
        // A share link whose path ends in /user/bob opens the username tab with bob filled in.
        NewMessage screen = TestSupport.start(NewMessage.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/user/bob")));
        assertEquals(R.id.navigation_user, ((BottomNavigationView) screen.findViewById(R.id.navigation)).getSelectedItemId());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.by_user_layout).getVisibility());
        assertEquals("bob", ((EditText) screen.findViewById(R.id.receiver_user)).getText().toString());

        // A name left in PhoneAuthActivity.receiving_user is used once and then cleared to an
        // empty string.
        PhoneAuthActivity.receiving_user = "carol";
        screen = TestSupport.start(NewMessage.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.by_user_layout).getVisibility());
        assertEquals("carol", ((EditText) screen.findViewById(R.id.receiver_user)).getText().toString());
        assertEquals("", PhoneAuthActivity.receiving_user);

        // Signed out, the link's name waits for the sign-in.
        FirebaseAuth.getInstance().signOut();
        screen = TestSupport.start(NewMessage.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/user/dave")));
        assertEquals(PhoneAuthActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("dave", PhoneAuthActivity.receiving_user);
    }

    @Test
    public void arabicTextsWhenTheLanguageIsArabic() {
        // The language is committed before the screen starts, so its texts load in Arabic.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putString("language", "ar").commit();
        NewMessage screen = TestSupport.start(NewMessage.class);
        assertEquals("رسالة جديدة", ((TextView) screen.findViewById(R.id.textView_newmessage)).getText().toString());
        ((EditText) screen.findViewById(R.id.receiver_number)).setText("12");
        send(screen, R.id.send);
        assertEquals("مطلوب", ((EditText) screen.findViewById(R.id.txt)).getError());
    }

    /**
     * Clicks a button, then idles the main looper so posted callbacks and tree listeners finish
     * before the assertions.
     */
    private static void send(Activity screen, int button) {
        screen.findViewById(button).performClick();
        TestSupport.idle();
    }

    private static void userTab(NewMessage screen) {
        ((BottomNavigationView) screen.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_user);
    }

    /**
     * Asserts the node has exactly one child and returns it whatever its key; an absent path
     * throws on the size call.
     */
    private static Map<?, ?> onlyChild(String path) {
        Map<?, ?> node = (Map<?, ?>) TestSupport.read(path);
        assertEquals(1, node.size());
        return (Map<?, ?>) node.values().iterator().next();
    }

    /**
     * A string of n NUL chars has each replaced by s, so an n of 0 gives an empty string.
     */
    private static String repeat(String s, int n) {
        return new String(new char[n]).replace("\0", s);
    }

    /** Stands in for the contacts provider: contact 7 with one phone number. */
    public static class Contacts extends ContentProvider {
        /**
         * Number returned for contact 7; the test sets it before delivering each picker result.
         */
        static String number;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Phone-data queries get a data1 column with a row only when the first selection arg
            // is 7; args must not be null here.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[] {"data1"});
                if ("7".equals(args[0])) {
                    phones.addRow(new Object[] {number});
                }
                return phones;
            }
            // Any other URI yields one contact whose id is the URI's last segment, flagged as
            // having a number.
            MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER});
            contacts.addRow(new Object[] {uri.getLastPathSegment(), "1"});
            return contacts;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
