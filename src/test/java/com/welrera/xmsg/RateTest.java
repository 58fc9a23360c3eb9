/*
 * Checks the Rate screen's answer to a star count: each test sets the rating bar, clicks submit,
 * idles the main looper and inspects the newest dialog, toast or started activity.
 */
package com.welrera.xmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Rate screen's answer to each number of stars (job 10). */
@RunWith(RobolectricTestRunner.class)
public class RateTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Returns the latest dialog Robolectric has seen, or null when the test has shown none.
     */
    private AlertDialog rate(Rate screen, float stars) {
        ((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(stars);
        screen.findViewById(R.id.btnSubmit).performClick();
        TestSupport.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void fourStarsThankThenOpenTheStorePage() {
        Rate screen = TestSupport.start(Rate.class);
        AlertDialog thanks = rate(screen, 4);
        assertEquals(screen.getString(R.string.thanks_rating), message(thanks));
        // The thanks dialog's positive button opens the store page for this package through a
        // market URI.
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.welrera.xmsg", store.getDataString());
    }

    @Test
    public void noStarsAskForARatingAndThreeStarsPointToSupport() {
        Rate screen = TestSupport.start(Rate.class);
        // Zero stars shows no dialog, only the rate_error toast; three stars then shows the
        // support text and starts no activity.
        assertNull(rate(screen, 0));
        assertEquals(screen.getString(R.string.rate_error), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.contact_support), message(rate(screen, 3)));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
