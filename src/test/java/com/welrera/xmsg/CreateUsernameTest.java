/*
 * Drives the Create_Username screen under Robolectric for a signed-in phone account and checks the
 * database nodes and the "username" preference after each submit. A free name should end up linked
 * both ways: users/<name> holds the uid and users/<uid> holds the name. It should also remove the
 * old name's node and show a toast. Rejected names should each set their own error on the field
 * and write nothing.
 */
package com.welrera.xmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

/** Claiming a username on the Create_Username screen (job 4). */
@RunWith(RobolectricTestRunner.class)
public class CreateUsernameTest {
    private String uid;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        uid = TestSupport.signIn("+15551234567");
    }

    private Create_Username submit(String name) {
        // A fresh screen is started on each call, so one submit's field error cannot carry over to
        // the next check.
        Create_Username screen = TestSupport.start(Create_Username.class);
        ((EditText) screen.findViewById(R.id.username)).setText(name);
        screen.findViewById(R.id.create_user_btn).performClick();
        TestSupport.idle();
        return screen;
    }

    @Test
    public void aFreeNameReplacesTheOldOne() {
        // These two writes set up the two-way link an earlier username leaves behind, so the test
        // can see it moved.
        TestSupport.write("users/old", Collections.singletonMap("phone", uid));
        TestSupport.write("users/" + uid, Collections.singletonMap("user", "old"));
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0);
        pref.edit().putString("username", "old").commit();

        // The name contains an underscore, a hyphen and a digit and is still accepted, so none of
        // those counts as a special character.
        submit("new_name-2");

        assertEquals(Collections.singletonMap("phone", uid), TestSupport.read("users/new_name-2"));
        assertEquals(Collections.singletonMap("user", "new_name-2"), TestSupport.read("users/" + uid));
        assertNull(TestSupport.read("users/old"));
        assertEquals("new_name-2", pref.getString("username", ""));
        assertEquals("Username created", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptySpecialOrTakenNamesShowTheirErrorAndWriteNothing() {
        TestSupport.write("users/taken", Collections.singletonMap("phone", "someone"));
        Create_Username screen = submit("");
        assertEquals("Required", ((EditText) screen.findViewById(R.id.username)).getError().toString());
        // The space and the "!" are what cause this rejection.
        screen = submit("bad name!");
        assertEquals("No Special Characters", ((EditText) screen.findViewById(R.id.username)).getError().toString());
        screen = submit("taken");
        assertEquals(screen.getString(R.string.username_exists),
                ((EditText) screen.findViewById(R.id.username)).getError().toString());

        // After three rejected submits, the users node still has only the seeded "taken" key,
        // which shows that none of them wrote.
        Map<?, ?> users = (Map<?, ?>) TestSupport.read("users");
        assertEquals(Collections.singleton("taken"), users.keySet());
        // This reads from the last screen, but the preference file is shared, so it also shows
        // that no submit stored a username.
        assertEquals("", screen.getSharedPreferences("pref", 0).getString("username", ""));
    }
}
