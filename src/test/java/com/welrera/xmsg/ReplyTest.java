/*
 * Checks the Reply screen, which answers the sender passed in the from extra. The reply helper
 * starts the screen, types the text, sets the SMS box, clicks reply and idles the main looper. The
 * tests then read the Firebase tree, the captured pushes, the credits line, toasts and dialogs.
 */
package com.welrera.xmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Replying to a sender on the Reply screen, with its notifications and SMS request (jobs 6, 8). */
@RunWith(RobolectricTestRunner.class)
public class ReplyTest {
    private static final String PHONE = "+15551234567";
    /**
     * Default sender: the reply is stored under this key, and its tokens are read from tokens/
     * plus it.
     */
    private static final String SENDER = "+15550001111";
    private String uid;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        uid = TestSupport.signIn(PHONE);
    }

    /** Opens Reply as the messages screen does, types the text and, if asked, ticks the SMS box. */
    private Reply reply(String text, boolean sms) {
        return reply(SENDER, text, sms);
    }

    /**
     * The from extra names the receiver of the reply.
     */
    private Reply reply(String from, String text, boolean sms) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Reply.class).putExtra("from", from);
        Reply screen = TestSupport.start(Reply.class, intent);
        ((EditText) screen.findViewById(R.id.replyTxt)).setText(text);
        ((CheckBox) screen.findViewById(R.id.sms_reply)).setChecked(sms);
        screen.findViewById(R.id.reply).performClick();
        TestSupport.idle();
        return screen;
    }

    /**
     * Asserts the node has exactly one child and returns it; an absent path throws on the size
     * call.
     */
    private static Map<?, ?> onlyChild(String path) {
        Map<?, ?> node = (Map<?, ?>) TestSupport.read(path);
        assertEquals(1, node.size());
        return (Map<?, ?>) node.values().iterator().next();
    }

    @Test
    public void replyLandsUnderTheSenderAndEachTokenIsNotified() throws Exception {
        TestSupport.capturePushes();
        Map<String, Object> tokens = new HashMap<>();
        tokens.put("android", "t1");
        tokens.put("web", "t2");
        // Two platform tokens, so two pushes are expected.
        TestSupport.write("tokens/" + SENDER, tokens);

        Reply screen = reply("thanks!", false);

        Map<?, ?> message = onlyChild(SENDER);
        assertEquals(uid, message.get("from"));
        assertEquals("thanks!", message.get("txt"));
        // time is a Long in seconds and must lie within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - (Long) message.get("time")) < 60);
        assertTrue(screen.isFinishing());
        TestSupport.waitFor(() -> TestSupport.pushes.size() == 2);
        List<String> sent = new ArrayList<>(TestSupport.pushes);
        // Orders the pair so the body naming t1 comes first, whichever push finished first.
        Collections.sort(sent, (a, b) -> a.contains("\"t1\"") ? -1 : 1);
        // The android token gets the Respond_to_notification click action, and the web token gets
        // an https link.
        assertTrue(sent.get(0).contains("\"to\": \"t1\"") && sent.get(0).contains("\"click_action\": \"Respond_to_notification\""));
        assertTrue(sent.get(1).contains("\"to\": \"t2\"") && sent.get(1).contains("\"click_action\": \"https://"));
    }

    @Test
    public void emptyReplyIsRequired() {
        Reply screen = reply("", false);
        // An empty reply only sets the field error; nothing is stored under the sender.
        assertEquals("Required", ((EditText) screen.findViewById(R.id.replyTxt)).getError().toString());
        assertNull(TestSupport.read(SENDER));
    }

    @Test
    public void smsIsRequestedOnlyWhenTheCreditsCoverTheSegments() {
        TestSupport.write("credits/" + PHONE, Collections.singletonMap("credits", 1));
        // 143 plain letters make two segments, one more than the single credit.
        StringBuilder twoSegments = new StringBuilder();
        while (twoSegments.length() < 143) twoSegments.append('a');
        Reply screen = reply(twoSegments.toString(), true);
        // The credits line is the credits_txt string with the count read appended.
        assertEquals(screen.getString(R.string.credits_txt) + 1,
                ((TextView) screen.findViewById(R.id.creditsView)).getText().toString());
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.not_enough_credits),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertNull(TestSupport.read("sms/" + PHONE));

        // A two-letter text needs one segment, so the single credit suffices and the exact request
        // map is written.
        screen = reply("hi", true);
        Map<String, Object> request = new HashMap<>();
        request.put("to", SENDER);
        request.put("currentUser", PHONE);
        request.put("txt", "hi");
        // Firebase returns whole numbers as Long, hence 1L.
        request.put("segments", 1L);
        request.put("type", "user");
        request.put("token", screen.getSharedPreferences("pref", 0).getString("token", "0"));
        assertEquals(request, TestSupport.read("sms/" + PHONE));

        // A sender known by a wallet address gets the reply but no SMS request.
        TestSupport.write("sms/" + PHONE, null);
        // The reply to 0xabc is still stored, but a toast replaces the SMS request.
        reply("0xabc", "hi", true);
        assertEquals("Sender is using wallet address (SMS not supported)", ShadowToast.getTextOfLatestToast());
        assertEquals("hi", onlyChild("0xabc").get("txt"));
        assertNull(TestSupport.read("sms/" + PHONE));

        // Without a credits node the line shows 0, not what an earlier screen read.
        TestSupport.write("sms/" + PHONE, null);
        TestSupport.write("credits/" + PHONE, null);
        // With no credits node, even a one-segment text gets no request.
        screen = reply("hi", true);
        assertEquals(screen.getString(R.string.credits_txt) + 0,
                ((TextView) screen.findViewById(R.id.creditsView)).getText().toString());
        assertNull(TestSupport.read("sms/" + PHONE));
    }
}
