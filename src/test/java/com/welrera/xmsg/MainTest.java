/*
 * Covers the messages screen Main: syncing pending messages from the account's Firebase node,
 * keeping them in the local store, showing them newest first without duplicates, paging stored
 * rows and replying. pushAll seeds a node, and open starts Main, waits for the refresh, advances
 * the main looper one second and waits again. It then checks the row count. A phone account's node
 * must be emptied into the uid's node. A wallet account's messages stay under its own address.
 */
package com.welrera.xmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** The messages screen: sync from Firebase, the local store, paging and replies. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private static final String PHONE = "+15551234567";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Pushes messages m<from>..m<to - 1> to a node, time i seconds, in key order. */
    private static void pushAll(String node, int from, int to) {
        for (int i = from; i < to; i++) {
            Map<String, Object> msg = new HashMap<>();
            msg.put("from", "sender" + i);
            // Times increase with i, so a higher i is a newer message, and push() keys also sort
            // in push order.
            msg.put("time", 1_600_000_000L + i);
            msg.put("txt", "m" + i);
            FirebaseDatabase.getInstance().getReference(node).push().setValue(msg);
        }
        TestSupport.idle();
    }

    /** Starts Main, lets its delayed sync run, and waits until it shows count rows. */
    private static Main open(int count) throws InterruptedException {
        Main main = TestSupport.start(Main.class);
        // The wait before the one-second advance covers the first load, and the wait after it
        // covers the sync that the advance releases.
        TestSupport.waitFor(() -> !refreshing(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> !refreshing(main));
        assertEquals(count, list(main).getAdapter().getItemCount());
        return main;
    }

    private static boolean refreshing(Main main) {
        return ((SwipeRefreshLayout) main.findViewById(R.id.swipe_container)).isRefreshing();
    }

    private static RecyclerView list(Main main) {
        return main.findViewById(R.id.recyclerView);
    }

    /** The texts of the rows laid out on screen, top first. */
    private static List<String> shown(Main main) {
        RecyclerView list = list(main);
        TestSupport.idle();
        List<String> texts = new ArrayList<>();
        // Only the attached children are read, so rows scrolled off screen are not included.
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.txt)).getText().toString());
        return texts;
    }

    @Test
    public void storedAndPendingMessagesShowNewestFirstOnce() throws Exception {
        String uid = TestSupport.signIn(PHONE);
        pushAll(PHONE, 0, 2);
        Main first = open(2);
        // m1 has the later time, so it is shown above m0.
        assertEquals(List.of("m1", "m0"), shown(first));
        assertEquals(View.GONE, first.findViewById(R.id.noMessages).getVisibility());
        // The phone node has been emptied and both messages now sit under the uid.
        assertNull(TestSupport.read(PHONE));
        assertEquals(2, ((Map<?, ?>) TestSupport.read(uid)).size());
        first.finish();
        TestSupport.idle();

        // One new pending message plus the two already stored gives three rows, with nothing shown
        // twice.
        pushAll(PHONE, 2, 3);
        Main second = open(3);
        assertEquals(List.of("m2", "m1", "m0"), shown(second));
        assertNull(TestSupport.read(PHONE));
        // A sync with nothing pending must leave the same three rows and add no duplicates.
        second.syncMessages();
        TestSupport.waitFor(() -> !refreshing(second));
        assertEquals(List.of("m2", "m1", "m0"), shown(second));
        assertEquals(3, list(second).getAdapter().getItemCount());
    }

    @Test
    public void walletAccountKeepsItsNode() throws Exception {
        // commit() writes synchronously, so the wallet is stored before Main starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putString("wallet", "0xabc").commit();
        pushAll("0xabc", 0, 2);
        Main main = open(2);
        assertEquals(List.of("m1", "m0"), shown(main));
        // For a wallet account the node is both the source and the destination, so it still holds
        // both messages.
        assertEquals(2, ((Map<?, ?>) TestSupport.read("0xabc")).size());
    }

    @Test
    public void storedRowsArePagedWhenTheLastRowShows() throws Exception {
        TestSupport.signIn(PHONE);
        // The first open shows all 55 messages from the sync, and the second open shows 50 from
        // the store, so a stored page holds 50 rows, m54 down to m5.
        pushAll(PHONE, 0, 55);
        open(55).finish();
        Main main = open(50);
        assertEquals("m54", shown(main).get(0));
        // Rows a sync puts on top shift the next page down.
        pushAll(PHONE, 55, 58);
        main.syncMessages();
        TestSupport.waitFor(() -> !refreshing(main));
        assertEquals("m57", shown(main).get(0));
        RecyclerView list = list(main);
        // The last row bound twice before the next page arrives loads that page once.
        RecyclerView.Adapter adapter = list.getAdapter();
        // Position 52 is the last of 53 rows. If the next page started at offset 50, it would
        // repeat m7 to m5 and give 61 rows; starting at 53 it adds m4 to m0 for 58.
        for (int i = 0; i < 2; i++) adapter.bindViewHolder(adapter.createViewHolder(list, 0), 52);
        CountDownLatch loaded = new CountDownLatch(1);
        // AsyncTask's serial executor runs tasks one at a time in order, so this countdown fires
        // only after work queued there earlier has run.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        loaded.await();
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 58 && !refreshing(main));
        list.scrollToPosition(57);
        List<String> bottom = shown(main);
        // The oldest three messages must be at the bottom once the second page has loaded.
        assertEquals(List.of("m2", "m1", "m0"), bottom.subList(bottom.size() - 3, bottom.size()));
        assertEquals(58, list.getAdapter().getItemCount());
    }

    @Test
    public void withoutAnAccountItOpensSignInAndSyncsNothing() throws Exception {
        // No sign-in and no wallet are set up, so Main should send the user to sign-in and finish.
        Main main = TestSupport.start(Main.class);
        assertEquals(PhoneAuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        TestSupport.waitFor(() -> !refreshing(main));
        // Advancing two seconds lets any delayed sync fire after finish, so this checks that
        // running it without an account does not throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void replyOpensWithTheRowsSender() throws Exception {
        TestSupport.signIn(PHONE);
        pushAll(PHONE, 0, 2);
        Main main = open(2);
        // Rows are newest first, so child 1 is m0 and its sender is sender0.
        list(main).getChildAt(1).findViewById(R.id.btnReply).performClick();
        // Reply is started for a result, so it is read from the for-result queue.
        Intent reply = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Reply.class.getName(), reply.getComponent().getClassName());
        assertEquals("sender0", reply.getStringExtra("from"));
    }
}
