/*
 * Robolectric tests of the store details screen. The first test seeds a store through
 * YoStoreActivityTest, opens the store list, taps that store's row and builds the details screen
 * from the intent the list started. It then checks the shown fields and toggles the subscription
 * twice. Each toggle is followed into the local "users" UserStore, the server's contacts via rpc,
 * the screen's result intent and, once that result is handed back, the list's row. The second test
 * registers a share target, opens the screen from a name extra alone, and checks the share intents
 * and the two-step Back.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvero.activities.YoStoreActivity;
import com.jalvero.activities.YoStoreDetailsActivity;
import com.jalvero.application.YoApplication;
import com.jalvero.data.UserStore;
import com.jalvero.models.StoreModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A store's details; subscribing follows the store's username, and the list's row follows. */
@RunWith(RobolectricTestRunner.class)
public class YoStoreDetailsActivityTest extends YoTestBase {

    /**
     * Reads a view's text. The id must name a TextView, or the cast throws ClassCastException; an
     * id absent from the screen gives a NullPointerException.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper's tasks that fall due within the next second of Robolectric's paused
     * clock, so work the screen posts after a tap has run before the checks.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void showsTheStoreAndSubscribingFollowsItsUsername() throws Exception {
        // The store belongs to its own signed-up user, and the app then logs in as a second new
        // user, so subscribing links two separate accounts.
        final String username = newName();
        signUp(username, "1");
        logIn(newName());
        final String token = YoApplication.getInstance().getToken();
        String image = YoApplication.getInstance().getString(R.string.url_caruosal) + "what_is_yo.png";
        // Math.random() is in [0, 1), so this gives a latitude in [-60, 60); for example, 0.75
        // gives 30. The same value seeds the store and opens the list, so the list looks where the
        // store was put.
        double latitude = Math.random() * 120 - 60;
        YoStoreActivityTest.store(latitude, 0, "{username: '" + username + "', description: 'Songs', verified: true,"
                + " iconUrl: '" + image + "', featuredUrls: ['" + image + "', '" + image + "']}");
        YoStoreActivity list = YoStoreActivityTest.open(latitude, 0);
        ListView rows = (ListView) list.findViewById(R.id.store_list);
        // Position 1 holds the seeded store's row, as the later getItem(1) check also relies on.
        shadowOf(rows).performItemClick(1);
        // This intent is used twice: to build the details screen, and later to hand the screen's
        // result back to the list.
        Intent opened = shadowOf(list).getNextStartedActivity();

        final YoStoreDetailsActivity screen = Robolectric.buildActivity(YoStoreDetailsActivity.class, opened).setup().get();
        assertEquals(username, text(screen, R.id.details_username));
        assertEquals("Description \nSongs", text(screen, R.id.store_detail_description));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.profile_image_check_store).getVisibility());
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.view_pager_detail_store)).getAdapter().getCount());
        // The icon loads in the background, so the test waits for a drawable instead of checking
        // at once.
        await(() -> ((ImageView) screen.findViewById(R.id.profile_image_detail_store)).getDrawable() != null);

        assertEquals(screen.getString(R.string.subscribe), text(screen, R.id.store_detail_subscribe));
        screen.findViewById(R.id.store_detail_subscribe).performClick();
        idle();
        assertEquals(screen.getString(R.string.unsubscribe), text(screen, R.id.store_detail_subscribe));
        assertEquals(username, UserStore.open("users").get(0).username);
        await(() -> rpc("get_contacts", token, "{}").contains(username));
        // The screen has not finished, yet Robolectric keeps the intent given to setResult; its
        // "result" extra carries the subscribed state.
        Intent result = shadowOf(screen).getResultIntent();
        assertTrue(result.getBooleanExtra("result", false));
        // receiveResult looks up the request code the list used for the opened intent, so that
        // same intent must be passed.
        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, result);
        assertTrue(((StoreModel) rows.getAdapter().getItem(1)).isSubscribed());
        idle();
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.store_row_subscribed).getVisibility());

        screen.findViewById(R.id.store_detail_subscribe).performClick();
        idle();
        assertEquals(screen.getString(R.string.subscribe), text(screen, R.id.store_detail_subscribe));
        assertTrue(UserStore.open("users").isEmpty());
        await(() -> !rpc("get_contacts", token, "{}").contains(username));
        // The default is true, so a result without the extra fails here instead of passing as
        // false.
        assertFalse(shadowOf(screen).getResultIntent().getBooleanExtra("result", true));
    }

    /** Opens the share menu and taps the entry; answers the share the screen starts. */
    static Intent share(final YoStoreDetailsActivity screen, int entry) throws Exception {
        screen.findViewById(R.id.store_detail_share_image_ll).performClick();
        screen.findViewById(entry).performClick();
        // Waits until the screen has started something, then takes that intent.
        // getNextStartedActivity consumes it, so each call of share sees only its own start.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void theShareMenuSharesTheLinkAndBackClosesItFirst() throws Exception {
        // A notes app that answers text/plain ACTION_SEND, registered with the shadow package
        // manager so the "more" entry has a target to resolve.
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new ActivityInfo();
        notes.activityInfo.packageName = "com.example.notes";
        notes.activityInfo.name = "com.example.notes.Share";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(YoApplication.getInstance().getPackageManager()).addResolveInfoForIntent(send, notes);
        YoStoreDetailsActivity screen = Robolectric.buildActivity(YoStoreDetailsActivity.class,
                new Intent().putExtra("name", "RADIO")).setup().get();

        Intent facebook = share(screen, R.id.store_detail_share_facebook);
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("http://www.sharelink.example/RADIO", facebook.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.twitter.android", share(screen, R.id.store_detail_share_twitter).getPackage());
        Intent chooser = share(screen, R.id.store_detail_share_more);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent other = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.notes", other.getComponent().getPackageName());
        assertTrue(other.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.sharelink.example/RADIO"));
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

        screen.findViewById(R.id.store_detail_share_image_ll).performClick();
        View menu = screen.findViewById(R.id.store_detail_share_menu_container);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The first Back only hides the menu, once idle() lets it settle, and leaves the screen
        // open; only the second Back finishes it.
        screen.onBackPressed();
        idle();
        assertEquals(View.GONE, menu.getVisibility());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
