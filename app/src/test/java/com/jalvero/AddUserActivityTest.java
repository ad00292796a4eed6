/*
 * Feeds AddUserActivity view intents carrying links, as a browser would, and checks which screen
 * follows, what lands in the friend list stored locally and on the server, and which toasts
 * appear. The open helper only creates the activity, asserts that it finished during creation and
 * returns whatever it started. Whether a user is logged in decides the outcome: without a session
 * nothing is started.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jalvero.activities.AddUserActivity;
import com.jalvero.activities.MainActivity;
import com.jalvero.application.YoApplication;
import com.jalvero.data.UserStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** yo://NAME and http://jalvero.co/NAME links add a friend. */
@RunWith(RobolectricTestRunner.class)
public class AddUserActivityTest extends YoTestBase {

    /** Opens the link as the browser would; answers the screen it then shows, or null. */
    static Intent open(String link) {
        Activity screen = Robolectric.buildActivity(AddUserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                .create().get();
        // Every link, valid or not, must finish the screen within onCreate.
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void linkAddsTheFriendThenShowsTheMainScreen() throws Exception {
        final String friend = newName();
        signUp(friend, "1");
        final String other = newName();
        signUp(other, "1");
        // No one is logged in yet, so the link starts nothing.
        assertNull(open("yo://" + friend));

        // From here a session exists; its token is kept to query the server's contact list
        // directly through rpc.
        final String me = logIn(newName());
        final String token = YoApplication.getInstance().getToken();
        // A lower-cased name still adds the friend under the form newName returned, and the main
        // screen follows.
        assertEquals(MainActivity.class.getName(), open("yo://" + friend.toLowerCase()).getComponent().getClassName());
        assertEquals(friend, UserStore.open("users").get(0).username);
        await(() -> rpc("get_contacts", token, "{}").contains(friend));
        // A link to the user's own name starts nothing.
        assertNull(open("http://jalvero.co/" + me));
        open("yo://no-one!");
        // A name with a character like "!" is refused with the valid_user toast.
        assertEquals(YoApplication.getInstance().getString(R.string.valid_user), ShadowToast.getTextOfLatestToast());

        // With a main screen now built, a dotted name is refused too; the toast count of 2
        // includes the one above, and the upper-cased name must not be stored.
        Robolectric.buildActivity(MainActivity.class).setup();
        open("yo://bad.name");
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(YoApplication.getInstance().getUsersStrList("users").contains("BAD.NAME"));
        // The web form with a www host and a query string adds the friend as well, so the query is
        // not part of the name.
        open("http://www.jalvero.co/" + other + "?from=share");
        assertTrue(YoApplication.getInstance().getUsersStrList("users").contains(other));
        await(() -> rpc("get_contacts", token, "{}").contains(other));
    }
}
