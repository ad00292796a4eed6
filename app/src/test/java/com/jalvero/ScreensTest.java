/*
 * Walks three onboarding screens under Robolectric by clicking their views and reading the intents
 * they start. The tutorial test feeds each level's started intent into the next level's activity,
 * counting MediaPlayer creations to see sound begin at level two and MainActivity follow level
 * five. The other tests check that the what-is-Yo screen hides its loading indicator and opens its
 * privacy and terms links, and that the pre-main tap posts a sample notification before opening
 * MainActivity.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalvero.activities.MainActivity;
import com.jalvero.activities.PreMainActivity;
import com.jalvero.activities.TutorialActivity;
import com.jalvero.activities.WhatIsYoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** The tutorial, what is Yo and pre-main screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ServerTestBase {

    static String startedClass(Activity activity) {
        // Throws NullPointerException when no activity was started, which fails the test.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tutorialWalksFiveLevelsWithSoundFromLevelTwoThenMain() {
        final List<String> sounds = new ArrayList<String>();
        // Each MediaPlayer creation adds one entry, so the list size counts players created so
        // far.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add("yo"));
        // Empty media info for every source lets Robolectric's shadow player accept any data
        // source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Intent intent = new Intent().putExtra(TutorialActivity.LEVEL, 1);
        for (int level = 1; level <= 5; level++) {
            TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
            assertEquals(tutorial.getString(getStringId("tutorial_" + level + "_text1")),
                    ((TextView) tutorial.findViewById(R.id.tutorialFirstRow)).getText().toString());
            // Back must not close the tutorial at any level.
            tutorial.onBackPressed();
            assertFalse(tutorial.isFinishing());
            tutorial.findViewById(R.id.tutorialMainLayout).performClick();
            // After the tap at level n, n-1 players exist: none at level 1, then one more per
            // level, e.g. 4 after level 5.
            assertEquals(level - 1, sounds.size());
            // This tap's intent launches the next level; after level 5 it is the one checked
            // against MainActivity.
            intent = shadowOf(tutorial).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    private static int getStringId(String name) {
        try {
            // The R.string field is read by name so tutorial_1_text1 to tutorial_5_text1 can be
            // looked up in the loop; a missing field fails the test.
            return R.string.class.getField(name).getInt(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void whatIsYoDownloadsImageOpensLinksAndCloses() throws Exception {
        final WhatIsYoActivity whatIs = Robolectric.buildActivity(WhatIsYoActivity.class).setup().get();
        // The indicator turns GONE once the image download ends.
        await(() -> whatIs.findViewById(R.id.what_is_yo_activity_indicator).getVisibility() == View.GONE);

        whatIs.findViewById(R.id.what_is_yo_privacy).performClick();
        Intent privacy = shadowOf(whatIs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(whatIs.getString(R.string.privacy_link_url), privacy.getDataString());
        whatIs.findViewById(R.id.what_is_yo_terms_of_use).performClick();
        assertEquals(whatIs.getString(R.string.terms_of_use_link_url), shadowOf(whatIs).getNextStartedActivity().getDataString());
        whatIs.findViewById(R.id.what_is_yo_done_button).performClick();
        assertTrue(whatIs.isFinishing());
    }

    @Test
    public void preMainTapPostsSampleNotificationAndOpensMain() {
        YoApplication.getInstance().saveUserName("ME");
        PreMainActivity preMain = Robolectric.buildActivity(PreMainActivity.class).setup().get();
        preMain.findViewById(R.id.preMainTapText).performClick();
        NotificationManager manager = (NotificationManager) preMain.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) needs the tap to have posted at least one notification.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The sample text is "From " followed by the saved user name, ME.
        assertEquals("From ME", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), startedClass(preMain));
    }
}
