/*
 * Exercises MainActivity's friend list, its settings panel and BlockUsersActivity through clicks,
 * swipes and keys, while server calls come both from the app and from the tests. openMain saves a
 * user name and friend list before building the screen, rows reads the visible row texts after
 * running pending tasks, and tap finds a row by its model. idle advances the main looper, which
 * drives the timed text changes the tests wait through. call, yoAs and endSession reach the server
 * directly: yoAs replaces the Parse session for the whole process, and endSession ends the current
 * one so the app's next calls fail.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalvero.activities.BlockUsersActivity;
import com.jalvero.activities.FindFriendsActivity;
import com.jalvero.activities.MainActivity;
import com.jalvero.activities.SplashActivity;
import com.jalvero.activities.VerifyUserActivity;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The main screen, its rows, settings panel and blocked list, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTestBase {

    /**
     * Saves the name and friends before building the activity, so onCreate reads them; the varargs
     * are copied into a mutable list, and with none given the list is empty.
     */
    static MainActivity openMain(String me, String... friends) {
        YoApplication.getInstance().saveUserName(me);
        YoApplication.getInstance().saveUsersStrList(YoApplication.USERS, new ArrayList<String>(Arrays.asList(friends)));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.usersList);
    }

    static ViewHolder holder(MainActivity main, int row) {
        // Rows keep their ViewHolder in the view tag; the row index counts visible children, not
        // list positions.
        return (ViewHolder) list(main).getChildAt(row).getTag();
    }

    /** The row texts on screen; the add-friends row (no holder) is "+". */
    static List<String> rows(MainActivity main) {
        // idle(0) runs tasks already due without moving the clock, so posted updates show before
        // the texts are read.
        idle(0);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list(main).getChildCount(); i++) {
            ViewHolder h = (ViewHolder) list(main).getChildAt(i).getTag();
            // Only the add-friends row has no holder, so it is reported as "+".
            out.add(h == null ? "+" : h.usernameText.getText().toString());
        }
        return out;
    }

    static List<String> stored(String key) {
        return YoApplication.getInstance().getUsersStrList(key);
    }

    static User tap(MainActivity main, String name) {
        // The loop has no end condition: the name must be in the list, or the lookup past the last
        // item fails the test; the click goes through the list's item-click handling, and the
        // model is returned so the caller can read its state right after the click.
        for (int i = 0; ; i++) {
            User user = (User) list(main).getItemAtPosition(i);
            if (user.username.equals(name)) {
                shadowOf(list(main)).performItemClick(i);
                return user;
            }
        }
    }

    static void idle(long ms) {
        // idleFor moves the clock forward by ms and runs every task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void swipe(ListView list, int row, float dx) {
        View view = list.getChildAt(row);
        // Touches at 80% of the row width and half its height, then sends down, two moves and up
        // 100 ms apart, the moves reaching half of dx and then all of it; for dx of -200 the x
        // offsets are 0, -100, -200 and -200.
        float x = view.getWidth() * 0.8f, y = view.getTop() + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < actions.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, actions[i], x + dx * Math.min(i, 2) / 2, y, 0));
        }
        // One second lets the swipe's animations finish before the caller checks the row.
        idle(1000);
    }

    static void installShareApp(String pkg) throws Exception {
        // Registers an activity that answers plain-text SEND, so the app's share has a target; the
        // package name is what the invite chooses by.
        ComponentName app = new ComponentName(pkg, pkg + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(YoApplication.getInstance().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(YoApplication.getInstance().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The text share the activity started (through a chooser), or null. */
    static Intent shared(Activity activity) {
        // Consumes the next started activity, which must be a chooser wrapping the share intent;
        // null means nothing was started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        if (chooser == null) {
            return null;
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static Object call(String function, String... keyValues) throws ParseException {
        Map<String, String> params = new HashMap<String, String>();
        // Arguments alternate key and value; an odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // Runs the cloud function as whichever Parse user is current.
        return ParseCloud.callFunction(function, params);
    }

    /** The server ends the current session (as when it expires): the app's next calls fail. */
    static void endSession() throws Exception {
        // Posts to the local server's logout endpoint with the current session token, ending that
        // session on the server while the SDK still holds it; a user must be current, and the 200
        // check confirms the server accepted it.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/logout").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Parse-Application-Id", "yo-app");
        c.setRequestProperty("X-Parse-Client-Key", "yo-client-key");
        c.setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().getSessionToken());
        assertEquals(200, c.getResponseCode());
    }

    /** What a Yo from the user with this session to the given name gets from the server. */
    static String yoAs(String sessionToken, String to) throws Exception {
        // become replaces the current user for the whole process, app included, and is not
        // switched back, so later app calls and endSession act as this user.
        ParseUser.become(sessionToken);
        try {
            return (String) call("yo", "to", to);
        } catch (ParseException e) {
            // A refused Yo yields the server's message, such as BLOCKED, so callers compare
            // strings.
            return e.getMessage();
        }
    }

    @Test
    public void mainListShowsStoredFriendsAndTheLongerSideWins() throws Exception {
        final String me = newName();
        final ParseUser user = signUp(me, "1");
        // Puts A, B and C on the server, then logs out and in so the current user comes back with
        // those contacts.
        user.put("contacts", Arrays.asList("A", "B", "C"));
        user.save();
        ParseUser.logOut();
        ParseUser.logIn(me, "1");
        // a new phone: the server's list is longer, so it is shown and stored
        MainActivity main = openMain(me, "A");
        assertEquals(Arrays.asList("A", "B", "C", "+"), rows(main));
        assertEquals(Arrays.asList("A", "B", "C"), stored(YoApplication.USERS));
        // Each of the three rows must use a different background resource.
        int[] colours = new int[3];
        for (int i = 0; i < 3; i++) {
            colours[i] = shadowOf(holder(main, i).rowLayout.getBackground()).getCreatedFromResId();
        }
        assertEquals(3, Arrays.stream(colours).distinct().count());
        // the stored list is longer: it is saved to the server
        openMain(me, "A", "B", "C", "D");
        await(() -> ParseUser.getQuery().get(user.getObjectId()).getList("contacts").size() == 4);
    }

    @Test
    public void tapSendsYoShowsSentAndClimbsUnknownAndBlockingFriendsAreRemoved() throws Exception {
        final String friend = newName(), blocker = newName(), ghost = newName(), me = newName();
        signUp(friend, "1");
        signUp(blocker, "1");
        // blocker is the current user here, so this blocks the name me before that account even
        // exists.
        call("block", "username", me);
        signUp(me, "1");
        final MainActivity main = openMain(me, blocker, ghost, friend);

        // The model changes synchronously on the tap: spinner visible and text blank.
        User sending = tap(main, friend);
        assertEquals(View.VISIBLE, sending.pbVisibility);
        assertEquals("", sending.textName);
        // friend is the third row, so SENT! is awaited at index 2.
        await(() -> rows(main).get(2).equals("SENT!"));
        JSONArray pushes = outbox(friend);
        assertEquals("From " + me, pushes.getJSONObject(pushes.length() - 1).getJSONObject("data").getString("header"));
        // Four seconds in two steps let the status text clear and friend move to the top, with the
        // stored order following.
        idle(2000);
        idle(2000);
        assertEquals(Arrays.asList(friend, blocker, ghost, "+"), rows(main));
        assertEquals(Arrays.asList(friend, blocker, ghost), stored(YoApplication.USERS));

        tap(main, ghost);
        // ghost never signed up, so its row reads NO SUCH USER; blocker's reads BLOCKED, and three
        // seconds later both rows are gone from the screen and the stored list.
        await(() -> rows(main).get(2).equals("NO SUCH USER"));
        tap(main, blocker);
        await(() -> rows(main).get(1).equals("BLOCKED"));
        idle(2000);
        idle(1000);
        assertEquals(Arrays.asList(friend, "+"), rows(main));
        assertEquals(Arrays.asList(friend), stored(YoApplication.USERS));

        // any other failure (here the session has ended) shows the failed text and keeps the row
        endSession();
        // With the session ended the Yo fails with the generic failed text, and after two seconds
        // the row is still there.
        tap(main, friend);
        await(() -> rows(main).get(0).equals(main.getString(R.string.failed)));
        idle(2000);
        assertEquals(Arrays.asList(friend, "+"), rows(main));
        assertEquals(Arrays.asList(friend), stored(YoApplication.USERS));
    }

    @Test
    public void yoAllRandomAndPlusRowsSendToTheirRealFriends() throws Exception {
        String f1 = newName(), f2 = newName(), me = newName();
        signUp(f1, "1");
        signUp(f2, "1");
        signUp(me, "1");
        // Three command rows, each put first: YOALL, a plus-joined pair, and YORANDOM, expected to
        // produce 2, 2 and 1 SENT! rows.
        String[] rows = { "YOALL", f1 + "+" + f2, "YORANDOM" };
        int[] sent = { 2, 2, 1 };
        for (int i = 0; i < rows.length; i++) {
            final MainActivity main = openMain(me, rows[i], f1, f2);
            tap(main, rows[i]);
            // Waits until no row is blank, that is none still sending, then counts SENT! rows; the
            // command row must stay first.
            await(() -> !rows(main).contains(""));
            assertEquals(rows[i], sent[i], Collections.frequency(rows(main), "SENT!"));
            assertEquals(rows[i], rows(main).get(0));
        }
        // The three rounds sent 2 + 2 + 1 = 5 messages across the two friends' outboxes.
        assertEquals(5, outbox(f1).length() + outbox(f2).length());
        // a group row is no user: YOALL keeps it
        final MainActivity all = openMain(me, "YOALL", f1 + "+" + f2, f1, f2);
        tap(all, "YOALL");
        await(() -> !rows(all).contains(""));
        // The pair row itself must still be listed after YOALL.
        assertTrue(rows(all).contains(f1 + "+" + f2));
        // only a command and a "+" row added by hand: YORANDOM has no one to pick
        String solo = newName();
        signUp(solo, "1");
        final MainActivity none = openMain(solo, "YORANDOM");
        // The second child is the add row; clicking it shows the field, and "+" is entered as a
        // name.
        EditText field = (EditText) list(none).getChildAt(1).findViewById(R.id.username);
        list(none).getChildAt(1).performClick();
        field.setText("+");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // tap runs on a thread joined for ten seconds: if YORANDOM kept searching for a real
        // friend, the thread would still be alive and the assertion fails instead of the test
        // hanging.
        Thread random = new Thread(() -> tap(none, "YORANDOM"));
        random.setDaemon(true); // a search that never ends must not hold the tests up
        random.start();
        random.join(10000);
        assertFalse(random.isAlive());
        // "+" was accepted as a row, giving YORANDOM, the added "+" and the add row.
        assertEquals(Arrays.asList("YORANDOM", "+", "+"), rows(none));
    }

    @Test
    public void addRowAppendsANewNameShakesAKnownOneAndBackResetsIt() throws Exception {
        String me = newName();
        signUp(me, "1");
        MainActivity main = openMain(me, "A");
        // The add row is a ViewFlipper whose child 0 is the "+" face and child 1 the input field.
        ViewFlipper add = (ViewFlipper) list(main).getChildAt(1);
        EditText field = (EditText) add.findViewById(R.id.username);
        add.performClick();
        assertEquals(1, add.getDisplayedChild());
        field.setText("bob");
        // Done upper-cases and appends a new name, flips back to the "+" face, and stores the
        // name.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(0, add.getDisplayedChild());
        assertEquals(Arrays.asList("A", "BOB", "+"), rows(main));
        assertEquals(Arrays.asList("A", "BOB"), stored(YoApplication.USERS));

        add.performClick();
        // "a" matches the existing A, so no row is added; the A row gets one shake animation and
        // the others none.
        field.setText("a");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("A", "BOB", "+"), rows(main));
        assertEquals(1, shadowOf(list(main).getChildAt(0)).getAnimations().size());
        assertTrue(shadowOf(list(main).getChildAt(1)).getAnimations().isEmpty());

        add.performClick();
        // Back, caught before the IME, flips the add row back to its "+" face.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, add.getDisplayedChild());
        // a key typed on a keyboard passes the field's pre-IME step and is typed once
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            // Mimics the framework's key routing: the pre-IME dispatch first, the normal dispatch
            // only if that did not consume the key; the field must end with one upper-cased C.
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_C);
            if (!field.dispatchKeyEventPreIme(key)) {
                field.dispatchKeyEvent(key);
            }
        }
        assertEquals("C", field.getText().toString());
    }

    @Test
    public void swipeLeftOpensCancelDeleteAndBlock() throws Exception {
        final String blocked = newName(), me = newName();
        final String blockedSession = signUp(blocked, "1").getSessionToken();
        signUp(me, "1");
        MainActivity main = openMain(me, "A", "B", blocked);
        int width = list(main).getWidth();
        // A swipe to the right, half the list's width, must not reveal the buttons; a swipe to the
        // left must show them and hide the row.
        swipe(list(main), 0, width / 2);
        assertFalse(holder(main, 0).backButtonsLayout.getVisibility() == View.VISIBLE);
        swipe(list(main), 0, -width / 2);
        assertEquals(View.VISIBLE, holder(main, 0).backButtonsLayout.getVisibility());
        assertFalse(holder(main, 0).rowLayout.getVisibility() == View.VISIBLE);
        // Cancel restores the row once its one-second animation has run.
        holder(main, 0).cancelButton.performClick();
        idle(1000);
        assertEquals(View.VISIBLE, holder(main, 0).rowLayout.getVisibility());

        swipe(list(main), 0, -width / 2);
        holder(main, 0).deleteButton.performClick();
        idle(1000);
        // Delete drops A from the screen.
        assertEquals(Arrays.asList("B", blocked, "+"), rows(main));
        swipe(list(main), 1, -width / 2);
        holder(main, 1).blockButton.performClick();
        idle(1000);
        assertEquals(Arrays.asList("B", "+"), rows(main));
        // Block drops the row, stores the name in the blocked list and tells the server, so the
        // blocked user's Yo to me comes back BLOCKED, polled until it does.
        assertEquals(Arrays.asList("B"), stored(YoApplication.USERS));
        assertEquals(Arrays.asList(blocked), stored(YoApplication.BLOCK_USERS));
        await(() -> "BLOCKED".equals(yoAs(blockedSession, me)));
    }

    @Test
    public void unblockFromSettingsShowsReplyDropsRowAndCloses() throws Exception {
        final String blocked = newName(), me = newName();
        final String blockedSession = signUp(blocked, "1").getSessionToken();
        signUp(me, "1");
        // Blocks the user on the server as me; locally the blocked list also holds Y and Z, which
        // were never blocked there.
        call("block", "username", blocked);
        YoApplication.getInstance().saveUsersStrList(YoApplication.BLOCK_USERS, new ArrayList<String>(Arrays.asList(blocked, "Y", "Z")));
        MainActivity main = openMain(me);
        main.findViewById(R.id.settingsButton).performClick();
        // The unblock entry in settings starts BlockUsersActivity, which is built from that very
        // intent.
        main.findViewById(R.id.settingsUnblock).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BlockUsersActivity.class.getName(), open.getComponent().getClassName());
        BlockUsersActivity screen = Robolectric.buildActivity(BlockUsersActivity.class, open).setup().get();
        final ListView rows = (ListView) screen.findViewById(R.id.blockList);
        rows.getChildAt(0).performClick();
        await(() -> "UNBLOCKED".equals(((TextView) rows.getChildAt(0).findViewById(R.id.blockRowUsername)).getText().toString()));
        rows.getChildAt(1).performClick(); // Y's reply comes after the row above it has gone
        // advanceBy moves the clock two seconds and idle(0) runs what is then due, removing the
        // unblocked row; Y is now first and its own reply is awaited there.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        idle(0);
        assertEquals(2, rows.getChildCount());
        assertEquals(Arrays.asList("Y", "Z"), stored(YoApplication.BLOCK_USERS));
        await(() -> "UNBLOCKED".equals(((TextView) rows.getChildAt(0).findViewById(R.id.blockRowUsername)).getText().toString()));
        idle(2000);
        // Y's UNBLOCKED text lasts two seconds, then Y is dropped, leaving only Z stored.
        assertEquals(Arrays.asList("Z"), stored(YoApplication.BLOCK_USERS));
        // The unblocked user can Yo me again; yoAs also leaves that user's session current.
        assertEquals("OK", yoAs(blockedSession, me));

        // a failed unblock (the session has ended) shows the name again, without the spinner
        endSession();
        // endSession ended the session made current by yoAs, which the app also uses, so Z's
        // unblock fails; the spinner must hide and the name reappear.
        rows.getChildAt(0).performClick();
        idle(0);
        await(() -> rows.getChildAt(0).findViewById(R.id.blockRowProgressBar).getVisibility() == View.GONE);
        assertEquals("Z", ((TextView) rows.getChildAt(0).findViewById(R.id.blockRowUsername)).getText().toString());

        // Done finishes the screen; a second screen built without an intent is closed by back.
        screen.findViewById(R.id.blockDoneText).performClick();
        assertTrue(screen.isFinishing());
        screen = Robolectric.buildActivity(BlockUsersActivity.class).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingsPanelShowsNameAndCounterInvitesFindsFriendsAddsAndCloses() throws Exception {
        String me = newName();
        signUp(me, "1");
        // One counted Yo, so the counter reads "YO'S: 1".
        YoApplication.getInstance().countYo();
        // more friends than fit on the screen: the add row is not built yet, the panel still opens
        MainActivity longList = openMain(me, "A", "B", "C", "D", "E", "F", "G", "H");
        longList.findViewById(R.id.settingsButton).performClick();
        assertEquals(View.VISIBLE, longList.findViewById(R.id.settingsMainLayout).getVisibility());

        final MainActivity main = openMain(me, "A");
        final View panel = main.findViewById(R.id.settingsMainLayout);
        main.findViewById(R.id.settingsButton).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(me, ((TextView) main.findViewById(R.id.settingsUsernameText)).getText().toString());
        assertEquals("YO'S: 1", ((TextView) main.findViewById(R.id.settingsCounterText)).getText().toString());

        // Two share apps are installed; the invite must target the second package by name rather
        // than leave the choice open.
        installShareApp("com.other");
        installShareApp("com.whatsapp");
        main.findViewById(R.id.settingsInviteText).performClick();
        Intent share = shared(main);
        assertEquals("com.whatsapp", share.getPackage());
        // The invite text must contain the share link with the user's name, followed by a newline.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://share.example/" + me + "\n"));

        // An unverified user's find-friends opens VerifyUserActivity; after verifying through the
        // direct calls, the same button opens FindFriendsActivity.
        main.findViewById(R.id.settingsFindFriendsButton).performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(VerifyUserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A number of +1555 and seven digits: the random part is 0 to 8999998, so the suffix runs
        // from 1000000 to 9999998.
        String number = "+1555" + (1000000 + (int) (Math.random() * 8999999));
        call("sendVerificationCode", "number", number, "countryCode", "1");
        JSONArray sms = outbox(number);
        call("verifyCode", "code", sms.getJSONObject(sms.length() - 1).getJSONObject("data").getString("code"));
        main.findViewById(R.id.settingsFindFriendsButton).performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(FindFriendsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.onBackPressed();
        idle(1000);
        // Back, done and the plus text each hide the panel as INVISIBLE after its one-second
        // animation; plus also flips the add row to its field.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        main.findViewById(R.id.settingsButton).performClick();
        idle(1000);
        main.findViewById(R.id.settingsDoneText).performClick();
        idle(1000);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        main.findViewById(R.id.settingsButton).performClick();
        idle(1000);
        main.findViewById(R.id.settingsPlusText).performClick();
        idle(1000);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(1, ((ViewFlipper) list(main).getChildAt(1)).getDisplayedChild());

        // an error from the server shows FAIL for 2 s
        endSession();
        final TextView findFriends = (TextView) main.findViewById(R.id.settingsFindFriendsButton);
        findFriends.performClick();
        await(() -> findFriends.getText().toString().equals("FAIL"));
        idle(2000);
        // The FAIL text reverts to find-friends after two seconds, and no screen has been started.
        assertEquals(main.getString(R.string.find_friends), findFriends.getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void invitePopupOnSecondAndFifthLaunchOnly() throws Exception {
        String me = newName();
        signUp(me, "1");
        installShareApp("com.other");
        for (int launch = 1; launch <= 6; launch++) {
            // Writes the launch counter directly before building the screen; reset clears earlier
            // dialogs, so null means none was shown, and only launches 2 and 5 may show the popup.
            YoApplication.getInstance().getSharedPreferences("YoSharedPreferences", 0).edit().putInt("EntranceCounter", launch).commit();
            ShadowAlertDialog.reset();
            MainActivity main = openMain(me);
            AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("launch " + launch, launch == 2 || launch == 5, popup != null && popup.isShowing());
            if (popup != null) {
                // At launch 2 the popup is cancelled and nothing is shared; at 5 its invite button
                // must start the share chooser.
                popup.findViewById(launch == 2 ? R.id.dialog_cancel_button : R.id.dialog_invite_button).performClick();
                assertFalse(popup.isShowing());
                assertEquals(launch == 5, shared(main) != null);
            }
        }
    }

    @Test
    public void shareLinkOpensMainAndAddsTheName() throws Exception {
        String me = newName(), friend = newName();
        signUp(me, "1");
        YoApplication.getInstance().saveUserName(me);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/" + friend));
        // The share link must resolve to MainActivity, and opening it adds the name from the path.
        assertEquals(MainActivity.class.getName(),
                YoApplication.getInstance().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        assertEquals(Arrays.asList(friend, "+"), rows(main));
        assertEquals(Arrays.asList(friend), stored(YoApplication.USERS));
    }

    @Test
    public void inviteWithoutSavedUsernameRestartsThenSharesOnceAndCannotLoop() throws Exception {
        String me = newName();
        signUp(me, "1");
        installShareApp("com.other");
        // No name has been saved, so the invite restarts through SplashActivity, finishes the main
        // screen and records SHARE as the last action.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainInviteText).performClick();
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(YoApplication.LastAction.SHARE, YoApplication.getInstance().getLastAction());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        // Splash's next intent builds the new main screen, and the extra pause and resume must not
        // share twice: one share, nothing more started, and the last action back to NONE.
        MainActivity after = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().pause().resume().get();
        Intent share = shared(after);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://share.example/" + me + "\n"));
        // Only one share app is installed here, so the share names no package.
        assertNull(share.getPackage());
        assertNull(shadowOf(after).getNextStartedActivity());
        assertEquals(YoApplication.LastAction.NONE, YoApplication.getInstance().getLastAction());

        // the name is still unknown after the restart: the record is cleared instead of restarting again
        YoApplication.getInstance().saveUserName(null);
        // The invite again restarts through the splash screen; a main screen built afterwards
        // finds the name still missing and, instead of restarting once more, starts nothing and
        // resets the last action to NONE.
        after.findViewById(R.id.mainInviteText).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(after).getNextStartedActivity().getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(YoApplication.LastAction.NONE, YoApplication.getInstance().getLastAction());
    }
}
