/*
 * Drives one anonymous session from launch to sign-in. The test marks the tour taken and the
 * notification ask shown, starts an anonymous session through the app's client, launches
 * MainActivity and follows it to the daily feed. It then taps like, follow and the ad-free
 * subscribe button; each must raise a sign-in dialog instead of acting. closeSignInPrompt reads
 * the latest dialog, so it has to run right after the tap that opened it. Last, the prompt's
 * sign-in button must end the session and start AuthActivity.
 */
package com.ralmetec.dailycuriosity;

import static com.ralmetec.dailycuriosity.AppRunner.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ralmetec.dailycuriosity.auth.AuthActivity;
import com.ralmetec.dailycuriosity.util.AppPrefs;
import com.ralmetec.dailycuriosity.view.FollowButton;
import com.ralmetec.dailycuriosity.view.SmarterButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The daily feed for a reader who skipped signing in (its own JVM: the like and follow managers
 * keep their first user for the process). What needs an account asks to sign in instead.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyFeedAnonymousTest {

    /**
     * Every wait in this file uses 15 s, more than AppRunner's own 10 s default.
     */
    private static final long WAIT = 15000;

    @Test
    public void likeFollowAndAdFreeAskAnAnonymousReaderToSignIn() {
        Context app = RuntimeEnvironment.getApplication();
        // In touch mode no view keeps focus, so the list is not scrolled back to a focused view
        // while the test drives it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        AppPrefs.setTourTaken(app, true);
        AppPrefs.setNotificationsPermissionShown(app, true);
        // The session must exist before MainActivity launches, because MainActivity loads the user
        // of the session the app's client already holds.
        AppRunner.skipLogin("4400000000000001");
        Activity main = AppRunner.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // follow returns null if nothing starts within WAIT, and String.valueOf then puts "null"
        // in the failure message.
        Activity feed = AppRunner.follow(main, WAIT);
        assertTrue(String.valueOf(feed), feed instanceof DailyFeedActivity);
        assertTrue(UserManager.getInstance().getCurrentUser().isAnonymous());
        RecyclerView list = feed.findViewById(R.id.daily_feed_recyclerview);
        // The adapter alone is not enough: getChildAt(0) below needs at least one bound row on
        // screen.
        assertTrue(AppRunner.idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0, WAIT));

        SmarterButton like = find(list.getChildAt(0), SmarterButton.class);
        assertTrue(AppRunner.idleUntil(() -> like.getVisibility() == View.VISIBLE, WAIT));
        like.performClick();
        closeSignInPrompt(feed.getString(R.string.sign_in_topics));
        // The count staying "0" after the prompt closes shows that no like reached the server.
        assertEquals("0", find(like, TextView.class).getText().toString());

        // Looks for the first row of view type 4, the kind DailyFeedTest names ROW_GRID, which
        // holds the subjects with follow buttons.
        int grid = 0;
        while (list.getAdapter().getItemViewType(grid) != 4) {
            grid++;
        }
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(grid, 0);
        // A final copy of grid, so the lambda below can read it.
        int at = grid;
        // Scrolling only asks for a layout; the row's holder exists only once the looper has run
        // it.
        assertTrue(AppRunner.idleUntil(() -> list.findViewHolderForAdapterPosition(at) != null, WAIT));
        View subjects = list.findViewHolderForAdapterPosition(at).itemView;
        FollowButton[] follow = new FollowButton[1];
        assertTrue(AppRunner.idleUntil(() -> (follow[0] = find(subjects, FollowButton.class)) != null
                && follow[0].getVisibility() == View.VISIBLE, WAIT));
        follow[0].performClick();
        closeSignInPrompt(feed.getString(R.string.sign_in_topics));

        // The offer fragment stays hidden until the feed decides to show it, so the test waits for
        // isHidden to turn false.
        Fragment offer = ((DailyFeedActivity) feed).getSupportFragmentManager().findFragmentById(R.id.ad_free_pop_up_fragment);
        assertTrue("offer shown", AppRunner.idleUntil(() -> !offer.isHidden(), WAIT));
        offer.getView().findViewById(R.id.ad_free_subscribe_btn).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // For an anonymous reader, subscribing opens the no-login dialog with the ad-free text
        // instead of the purchase screen.
        assertEquals(feed.getString(R.string.preferences_no_login_ad_free),
                ((TextView) prompt.findViewById(R.id.no_login_message)).getText().toString());
        // Peeks without taking the intent off the queue: the next start, if there is one, must not
        // be AdFreeActivity.
        assertFalse(shadowOf(feed).peekNextStartedActivity() != null
                && AdFreeActivity.class.getName().equals(shadowOf(feed).peekNextStartedActivity().getComponent().getClassName()));

        // signing in ends the anonymous session and opens the sign-in screen
        prompt.findViewById(R.id.sign_in_skip_btn).performClick();
        Intent[] auth = new Intent[1];
        // Reads the application's queue of started activities rather than the feed's.
        assertTrue(AppRunner.idleUntil(() -> (auth[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, WAIT));
        assertEquals(AuthActivity.class.getName(), auth[0].getComponent().getClassName());
        // The fromLogout extra marks this AuthActivity start as the end of a session.
        assertTrue(auth[0].getBooleanExtra("fromLogout", false));
        // No current user left means the anonymous session really ended.
        assertEquals(null, UserManager.getInstance().getCurrentUser());
    }

    /**
     * Checks that the newest dialog is showing with the expected message, then closes it with its
     * close button and checks that it is gone.
     */
    private static void closeSignInPrompt(String message) {
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(message, ((TextView) prompt.findViewById(R.id.no_login_message)).getText().toString());
        prompt.findViewById(R.id.close_skip_btn).performClick();
        assertFalse(prompt.isShowing());
    }
}
