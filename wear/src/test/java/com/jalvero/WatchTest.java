/*
 * Robolectric tests that drive the watch's MainActivity and its listener service through the
 * in-process Wearable network: a test connects nodes, reads what the watch sent from Wearable.sent
 * and plays the phone with Wearable.deliver. The helpers read the screen as the list of visible,
 * non-empty texts, find list rows by adapter position, tap rows with synthetic touch events and
 * advance the paused main looper. Wearable state is static, so every test ends with a reset. Nodes
 * must be connected before the activity is built, or its sync request reaches no one.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The watch app: its contact list, sending a Yo and its message listener. WatchTest#launch is also the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchTest {

    @After
    public void tearDown() {
        // Unread messages, such as the tablet's /yo_location left by the tap test, would otherwise
        // be polled by the next test.
        Wearable.reset();
    }

    /**
     * Walks the tree depth first in child order. It collects a TextView's text only if that view
     * itself is VISIBLE and the text is non-empty; a parent's visibility is not checked, and
     * Button or EditText labels count too because they are TextViews.
     */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    static List<String> screen(Activity activity) {
        return texts(activity.getWindow().getDecorView(), new ArrayList<String>());
    }

    /** The next message the watch sent to a node, waited for: the watch sends on its own thread. */
    static String sent() throws InterruptedException {
        // Gives null after five seconds with nothing queued, so an assertEquals against it fails
        // instead of hanging.
        return Wearable.sent.poll(5, TimeUnit.SECONDS);
    }

    /** Lets the main looper run for a while: layout passes, gesture timeouts, animations. */
    static void idle(long millis) {
        // Advancing the looper's clock is what runs delayed work; without it the 1100 ms waits
        // below would see nothing move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The child index is the adapter position minus the first visible position: position 5
        // with 3 first visible gives child 2. A position that is off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void tap(View row, int taps) {
        // Every tap is timed from one uptime reading: tap i goes down at +100·i ms and up 10 ms
        // later, at (10, 10) in the row's own coordinates, and is sent to the row rather than to
        // the list.
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++) {
            long down = time + 100 * i;
            row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
            row.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // Gives any pending tap-detection timeout 400 ms to fire before the caller checks what was
        // sent.
        idle(400);
    }

    @Test
    public void launch() throws Exception {
        // Format check: "phone" + " " + "/sync" + " " + empty data gives "phone /sync ", hence the
        // trailing space.
        Wearable.connectNode(RuntimeEnvironment.getApplication(), "phone");
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test plays the phone: it answers the watch's sync request with the contacts.
        assertEquals("phone /sync ", sent());
        Wearable.deliver(watch, "/contacts", "ANN,BOB,CARL,");
        idle(100);

        View root = watch.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw; NATIVE graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so the file lands under the working directory of the test run.
        File file = new File("target/screenshots/watch.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen MainActivity: " + screen(watch) + "\nScreenshot: " + file.getAbsolutePath());
        assertEquals(Arrays.asList("ANN", "BOB", "CARL"), screen(watch));
    }

    /** The stored comma list, the spinner while it is empty, a sync once connected. */
    @Test
    public void listsStoredContactsAndReplacesThemWhenContactsArrive() throws Exception {
        Wearable.connectNode(RuntimeEnvironment.getApplication(), "phone");
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, watch.findViewById(R.id.progressBar).getVisibility());
        assertEquals("phone /sync ", sent());

        Wearable.deliver(watch, "/contacts", "ANN,BOB,");
        idle(100);
        assertEquals(Arrays.asList("ANN", "BOB"), screen(watch));
        assertEquals(View.GONE, watch.findViewById(R.id.progressBar).getVisibility());

        // Started again, the watch lists what it stored, and a new list replaces it.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("ANN", "BOB"), screen(again));
        // A delivered list replaces the stored one rather than merging with it: only CARL remains.
        Wearable.deliver(again, "/contacts", "CARL,");
        idle(100);
        assertEquals(Arrays.asList("CARL"), screen(again));
    }

    /** A tap sends /yo, a double tap /yo_location, to every node; the answer, then the move to the top. */
    @Test
    public void tapSendsYoToEveryNodeAndShowsTheAnswer() throws Exception {
        // Stored without a trailing comma, unlike what /contacts delivers, and still read as two
        // names.
        YoApplication.getInstance().getPreferences().edit().putString("contacts", "ANN,BOB").apply();
        Wearable.connectNode(RuntimeEnvironment.getApplication(), "phone");
        Wearable.connectNode(RuntimeEnvironment.getApplication(), "tablet");
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sync requests come out in connection order, because the node list keeps insertion order
        // and sent is first in, first out.
        assertEquals("phone /sync ", sent());
        assertEquals("tablet /sync ", sent());

        // Row 1 is BOB; one tap sends /yo to every connected node, phone first.
        tap(row(watch, 1), 1);
        assertEquals("phone /yo BOB", sent());
        assertEquals("tablet /yo BOB", sent());
        // While it waits, BOB's row shows its progress bar and its name is not visible, so only
        // ANN is read from the screen.
        assertEquals(View.VISIBLE, row(watch, 1).findViewById(R.id.progressBar).getVisibility());
        assertEquals(Arrays.asList("ANN"), screen(watch));

        // deliver calls the listener synchronously, so the answer is on screen without idling;
        // after 1100 ms BOB has moved to the top.
        Wearable.deliver(watch, "/result", "BOB,1");
        assertEquals(Arrays.asList("ANN", "SENT YO"), screen(watch));
        idle(1100);
        assertEquals(Arrays.asList("BOB", "ANN"), screen(watch));

        // Row 1 is now ANN. The first message polled is /yo_location, which shows the double tap
        // sent no plain /yo before it; the tablet's copy stays queued until tearDown.
        tap(row(watch, 1), 2);
        assertEquals("phone /yo_location ANN", sent());
        Wearable.deliver(watch, "/result_location", "ANN,1");
        assertEquals(Arrays.asList("BOB", "SENT @YO"), screen(watch));
        idle(1100);
        assertEquals(Arrays.asList("ANN", "BOB"), screen(watch));
    }

    /** Answers that arrive during another's fade, or a sync during it, move the right contact. */
    @Test
    public void answersDuringTheFadeMoveTheirOwnContact() throws Exception {
        YoApplication.getInstance().getPreferences().edit().putString("contacts", "ANN,BOB,CARL").apply();
        // No node is connected here, so nothing reaches Wearable.sent, and the test checks only
        // the screen.
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(row(watch, 1), 1);
        tap(row(watch, 2), 1);
        // The answers arrive in the opposite order to the taps, and each moves its own contact:
        // the last one answered ends on top, then the earlier one, then ANN.
        Wearable.deliver(watch, "/result", "CARL,1");
        Wearable.deliver(watch, "/result", "BOB,1");
        idle(1100);
        assertEquals(Arrays.asList("BOB", "CARL", "ANN"), screen(watch));

        Wearable.deliver(watch, "/result", "ANN,1");
        // ANN's answer comes without a tap, and a new list drops BOB and CARL during its fade; ANN
        // still ends first, with DAN after it.
        Wearable.deliver(watch, "/contacts", "ANN,DAN,");
        idle(1100);
        assertEquals(Arrays.asList("ANN", "DAN"), screen(watch));
    }

    /** An answer for a contact whose row was scrolled away and reused shows on no other row. */
    @Test
    public void answerForAScrolledAwayRowLeavesOtherRows() throws Exception {
        // There are enough contacts that scrolling reuses C's row for another contact.
        YoApplication.getInstance().getPreferences().edit().putString("contacts", "A,B,C,D,E,F,G,H").apply();
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) watch.findViewById(android.R.id.list);
        tap(row(watch, 2), 1);
        for (int i = 0; i < 4; i++) {
            // Each step scrolls by one row height and idles so the list lays out and reuses its
            // views; after four steps the first visible position is 4, past C at 2.
            list.scrollListBy(list.getChildAt(0).getHeight());
            idle(100);
        }
        List<String> shown = screen(watch);
        Wearable.deliver(watch, "/result", "C,1");
        // The answer for C changes no visible text, so it is not drawn on the reused view.
        assertEquals(shown, screen(watch));
        list.setSelection(0);
        idle(100);
        // Back at the top, C comes first, so the answer moved C even though its row was off
        // screen.
        assertEquals("C", screen(watch).get(0));
    }

    /** /contacts is stored even with no screen; /result and /result_location reach the screen. */
    @Test
    public void listenerStoresContactsAndRoutesResults() throws Exception {
        // Sent to the application context with no activity; the raw data, trailing comma included,
        // is stored under "contacts".
        Wearable.deliver(RuntimeEnvironment.getApplication(), "/contacts", "ANN,");
        assertEquals("ANN,", YoApplication.getInstance().getPreferences().getString("contacts", null));

        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A 0 answer shows TRY AGAIN in place of the name, and a 1 for /result_location shows SENT
        // @YO, both without idling.
        Wearable.deliver(watch, "/result", "ANN,0");
        assertEquals(Arrays.asList("TRY AGAIN"), screen(watch));
        Wearable.deliver(watch, "/result_location", "ANN,1");
        assertEquals(Arrays.asList("SENT @YO"), screen(watch));
    }

    /** Round screens: the first and last rows are padded clear of the bezel, 16% of the height. */
    @Test
    @Config(qualifiers = "+round")
    public void roundScreenPadsFirstAndLastRows() {
        YoApplication.getInstance().getPreferences().edit().putString("contacts", "ANN,BOB").apply();
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast truncates: a 320-pixel-high display gives (int) 51.2 = 51.
        int shaveOff = (int) (watch.getWindowManager().getDefaultDisplay().getHeight() * 0.16);
        View first = row(watch, 0).findViewById(R.id.mainText);
        View last = row(watch, 1).findViewById(R.id.mainText);
        // With two rows, the first row is padded only on top and the last only at the bottom.
        assertEquals(Arrays.asList(shaveOff, 0), Arrays.asList(first.getPaddingTop(), first.getPaddingBottom()));
        assertEquals(Arrays.asList(0, shaveOff), Arrays.asList(last.getPaddingTop(), last.getPaddingBottom()));
    }
}
