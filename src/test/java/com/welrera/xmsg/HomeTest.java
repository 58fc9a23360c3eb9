/*
 * Exercises sign-in and the home grid under Robolectric. Phone and wallet sign-in are driven from
 * PhoneAuthActivity, and HomeActivity is then started by hand, because Robolectric only records
 * started intents and does not launch them. Grid options are tapped by their visible label through
 * open, which returns the started intent, or null when the option opens a dialog; confirm answers
 * that dialog with yes. The language and sign-out tests check stored preferences, the tokens node,
 * the local message store and the screen that comes next.
 */
package com.welrera.xmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Sign-in and the home grid's options. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void phoneSignInReachesTheGridAsThatOwner() {
        PhoneAuthActivity signIn = TestSupport.start(PhoneAuthActivity.class);
        EditText phone = signIn.findViewById(R.id.phone_number);
        // An empty field is rejected before any verification, so the error is "Required".
        signIn.findViewById(R.id.sign_in_btn).performClick();
        assertEquals("Required", phone.getError());
        // "555" cannot be verified, so an error is set and nobody is signed in.
        phone.setText("555");
        signIn.findViewById(R.id.sign_in_btn).performClick();
        TestSupport.idle();
        assertNotNull(phone.getError());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        phone.setText("+15551234567");
        signIn.findViewById(R.id.sign_in_btn).performClick();
        TestSupport.idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("+15551234567", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());

        // The grid's 13 cells match the 13 keys HomeActivity passes to its adapter, and the token
        // saved under tokens/<uid>/android must equal the "token" preference.
        HomeActivity home = TestSupport.start(HomeActivity.class);
        RecyclerView grid = home.findViewById(R.id.grid);
        assertEquals(13, grid.getAdapter().getItemCount());
        Map<?, ?> tokens = (Map<?, ?>) TestSupport.read("tokens/" + uid);
        assertEquals(home.getSharedPreferences("pref", 0).getString("token", ""), tokens.get("android"));
    }

    @Test
    public void walletSignInReachesTheGridAsThatOwner() {
        PhoneAuthActivity signIn = TestSupport.start(PhoneAuthActivity.class);
        signIn.findViewById(R.id.wallet_btn).performClick();
        TestSupport.idle();
        // The default "0" means no wallet; the regex requires 0x followed by 40 lowercase hex
        // digits.
        String wallet = signIn.getSharedPreferences("pref", 0).getString("wallet", "0");
        assertTrue(wallet, wallet.matches("0x[0-9a-f]{40}"));
        assertEquals(HomeActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());

        HomeActivity home = TestSupport.start(HomeActivity.class);
        // A stored wallet on its own is enough to pass the check that would otherwise send the
        // user to sign-in and finish.
        assertFalse(home.isFinishing());
        assertNotNull(TestSupport.read("tokens/" + wallet + "/android"));
        // A wallet account pays through the dapp screen.
        assertEquals(Dapp.class.getName(), open(home, R.string.payment).getComponent().getClassName());
    }

    @Test
    public void eachOptionOpensItsScreenOrDoesItsAction() {
        // This is a phone account, so payment opens Credits here, while the wallet test above
        // expects Dapp.
        TestSupport.signIn("+15551234567");
        HomeActivity home = TestSupport.start(HomeActivity.class);
        assertEquals(NewMessage.class.getName(), open(home, R.string.new_message_option).getComponent().getClassName());
        assertEquals(Main.class.getName(), open(home, R.string.messages_option).getComponent().getClassName());
        assertEquals(Create_Username.class.getName(), open(home, R.string.edit_user_option).getComponent().getClassName());
        assertEquals(Credits.class.getName(), open(home, R.string.payment).getComponent().getClassName());
        // The credit cell is matched by the literal text "credit" rather than by a string
        // resource.
        assertEquals(Credits.class.getName(), open(home, "credit").getComponent().getClassName());
        assertEquals(Earn.class.getName(), open(home, R.string.earn_option).getComponent().getClassName());
        assertEquals(Info.class.getName(), open(home, R.string.tutorial).getComponent().getClassName());
        assertEquals("https://www.facebook.com/exampleapp", open(home, R.string.like_option).getDataString());
        assertEquals("https://t.me/Example_Community", open(home, R.string.tg_option).getDataString());
        assertEquals(Rate.class.getName(), open(home, R.string.rate_option).getComponent().getClassName());
        // None of the taps above may show a toast.
        assertNull(ShadowToast.getLatestToast());

        // Share: no username yet opens the username screen; with one, its link is shared.
        assertEquals(Create_Username.class.getName(), open(home, R.string.share_option).getComponent().getClassName());
        // apply() updates the in-memory preferences at once, so the next share tap already sees
        // the username.
        home.getSharedPreferences("pref", 0).edit().putString("username", "sam").apply();
        // The started intent wraps the actual send intent in EXTRA_INTENT, and the shared link is
        // read from that inner intent.
        Intent share = open(home, R.string.share_option).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://share.example/user/sam", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void languageSwitchRebuildsTheScreenInArabic() {
        TestSupport.signIn("+15551234567");
        HomeActivity home = TestSupport.start(HomeActivity.class);
        // The language option opens a dialog instead of an activity, so open returns null until
        // confirm answers it.
        assertNull(open(home, R.string.language));
        confirm();
        assertEquals("ar", home.getSharedPreferences("pref", 0).getString("language", "en"));
        assertTrue(home.isFinishing());
        // The rebuilt screen is started from the intent home left behind, so it is created with
        // the new language preference.
        HomeActivity rebuilt = TestSupport.start(HomeActivity.class, shadowOf(home).getNextStartedActivity());
        // The rebuilt grid must not have a cell reading "Language", which shows its labels are no
        // longer English.
        assertNotNull(cell(rebuilt, home.getString(R.string.language)));
        assertNull(cell(rebuilt, "Language"));
    }

    @Test
    public void signOutForgetsTheAccountAndOpensSignIn() throws Exception {
        String uid = TestSupport.signIn("+15551234567");
        HomeActivity home = TestSupport.start(HomeActivity.class);
        SharedPreferences pref = home.getSharedPreferences("pref", 0);
        // These preferences are set so the test can check that sign-out removes them.
        pref.edit().putString("username", "sam").putString("phone", "+15551234567").apply();
        Message stored = new Message();
        stored.setId("-k1");
        Dao dao = RoomDatabase.getInstance(home).msgsDao();
        // The insert runs on its own thread and is joined, so the row is stored before sign-out
        // begins.
        Thread insert = new Thread(() -> dao.insert(stored));
        insert.start();
        insert.join();

        assertNull(open(home, R.string.sign_out_option));
        confirm();
        // Sign-out is checked by waiting until home is finishing, not by a single idle.
        TestSupport.waitFor(home::isFinishing);
        // Sign-out must remove the tokens node, the Firebase user, the three preferences and every
        // stored message.
        assertNull(TestSupport.read("tokens/" + uid));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(pref.contains("username") || pref.contains("phone") || pref.contains("wallet"));
        // A one-element array lets the query thread hand its result back to the test thread.
        int[] count = new int[1];
        Thread query = new Thread(() -> count[0] = dao.getMessagesCount());
        query.start();
        query.join();
        assertEquals(0, count[0]);
        assertEquals(PhoneAuthActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private static Intent open(Activity home, int label) {
        return open(home, home.getString(label));
    }

    /** Taps the grid cell with this label; returns the activity it started, or null. */
    private static Intent open(Activity home, String label) {
        // If no cell has this label, cell returns null and this line throws NullPointerException.
        cell(home, label).performClick();
        TestSupport.idle();
        // getNextStartedActivity removes the intent it returns, so each open sees only the intent
        // its own tap started.
        return shadowOf(home).getNextStartedActivity();
    }

    private static View cell(Activity home, String label) {
        RecyclerView grid = home.findViewById(R.id.grid);
        // Only laid-out children can be searched, so the grid is scrolled to the first position
        // and then to the last one, and each time the attached cells are searched by label.
        for (int end : new int[] {0, grid.getAdapter().getItemCount() - 1}) {
            grid.scrollToPosition(end);
            TestSupport.idle();
            for (int i = 0; i < grid.getChildCount(); i++) {
                View holder = grid.getChildAt(i);
                if (((TextView) holder.findViewById(R.id.grid_text)).getText().toString().equals(label)) return holder;
            }
        }
        // Null means no cell with this label was found at either end of the grid.
        return null;
    }

    /** Answers yes in the open dialog. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }
}
