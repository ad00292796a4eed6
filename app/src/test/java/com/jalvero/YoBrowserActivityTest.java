/*
 * Checks YoBrowserActivity, which shows a link in a WebView inside a fragment in the container
 * view. Back first walks the WebView's history, then returns to MainActivity by reordering it to
 * the front, unless the page was opened from the store, in which case it only finishes. A new
 * intent while the activity is alive must replace the fragment rather than add one, and recreation
 * must not duplicate it.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalvero.activities.MainActivity;
import com.jalvero.activities.YoBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A Yo's link in the app's browser. */
@RunWith(RobolectricTestRunner.class)
public class YoBrowserActivityTest extends ServerTestBase {

    static YoBrowserActivity open(Intent intent) {
        YoBrowserActivity screen = Robolectric.buildActivity(YoBrowserActivity.class, intent).setup().get();
        // Idling runs pending fragment transactions, so the fragment's view exists when the test
        // looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void showsTheLinkAndGoesBackThroughItsPagesFirst() {
        Intent intent = new Intent().putExtra("url", "http://example.com/a").putExtra("friend", "ANN")
                .putExtra("yo_id", "1").putExtra("json", "{}");
        YoBrowserActivity screen = open(intent);
        // The fragment's root is the container's first child, and the WebView is that root's first
        // child.
        ViewGroup fragmentView = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.container)).getChildAt(0);
        WebView page = (WebView) fragmentView.getChildAt(0);
        assertEquals("http://example.com/a", shadowOf(page).getLastLoadedUrl());

        shadowOf(page).pushEntryToHistory("http://example.com/a"); // the page loaded, then a link in it
        shadowOf(page).pushEntryToHistory("http://example.com/b");
        // With two history entries the WebView can go back, so the first back press calls goBack
        // once and the activity stays open.
        screen.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        // The second press leaves the page and starts MainActivity.
        screen.onBackPressed();
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The flags must equal FLAG_ACTIVITY_REORDER_TO_FRONT exactly, with no other flag added.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, main.getFlags());
        assertTrue(screen.isFinishing());

        // With from_store true, back only finishes and starts no other activity.
        YoBrowserActivity fromStore = open(intent.putExtra("from_store", true));
        fromStore.onBackPressed();
        assertNull(shadowOf(fromStore).getNextStartedActivity());
        assertTrue(fromStore.isFinishing());
    }

    @Test
    public void aNewLinkReplacesThePageWithItsOwnFriend() {
        ActivityController<YoBrowserActivity> controller = Robolectric.buildActivity(YoBrowserActivity.class,
                new Intent().putExtra("url", "http://example.com/a").putExtra("friend", "ANN")).setup();
        // pause, newIntent, resume is how a running activity receives a new intent.
        controller.pause().newIntent(new Intent().putExtra("url", "http://example.com/b").putExtra("friend", "BOB")).resume();
        shadowOf(Looper.getMainLooper()).idle();
        YoBrowserActivity screen = controller.get();
        // Only one child: the old fragment was replaced, and its replacement carries BOB.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.container)).getChildCount());
        assertEquals("BOB", screen.getSupportFragmentManager().findFragmentById(R.id.container).getArguments().getString("friend"));
        // Recreation restores the fragment from saved state; the count must still be one, so
        // nothing may add a second fragment on restore.
        screen = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.container)).getChildCount());
    }
}
