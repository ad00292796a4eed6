/*
 * Walks the phone-verification and find-friends flow: VerifyUserActivity picks a country and sends
 * a code, FindFriendsActivity's dialog checks the code, and once verified that screen matches the
 * phone's contacts against users. Contacts is a content provider registered under the contacts
 * authority before each test; its static rows are what every query returns, so a test adds rows
 * before building the screen. verifyPhone and lastCode read texted codes back through outbox, so
 * other users can be verified without the UI. Rows are then tapped to send Yos, including while a
 * row view is recycled.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvero.activities.FindFriendsActivity;
import com.jalvero.activities.VerifyUserActivity;
import com.parse.ParseUser;
import com.yo.adapters.FriendsListAdapter;
import com.yo.managers.ParseManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Verify phone and find friends, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendsTest extends ServerTestBase {

    /** A local number (10 digits) no other test run uses. */
    static String newLocal() {
        // Seven followed by the nanosecond clock modulo 10^9, zero-padded to nine digits; for
        // example a clock of 5000000123 gives 123, padded to 000000123, so the result is
        // 7000000123.
        return "7" + String.format("%09d", System.nanoTime() % 1000000000L);
    }

    /** The phone's contacts: display name and number rows. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so it is shared by every provider instance and every test; setUpContacts clears
         * it, so a test sees only the rows it adds.
         */
        static final List<Object[]> rows = new ArrayList<Object[]>();
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection, arguments and order: every query returns all rows with
         * exactly the display-name and number columns.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER });
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }
        /**
         * The provider is read-only: type is unknown, and insert, delete and update change nothing
         * and report nothing changed.
         */
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUpContacts() {
        Contacts.rows.clear();
        // Registers Contacts under ContactsContract's authority so the app's contact queries reach
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** The current user asks for a code and enters the one the server texted. */
    static void verifyPhone(String number, String countryCode) throws Exception {
        // No listener is passed; that the code went out is seen through the number's outbox
        // instead.
        ParseManager.getInstance().sendVerificationCode(number, countryCode, null);
        await(() -> outbox(number).length() > 0);
        final AtomicReference<String> done = new AtomicReference<String>();
        // The callback joins result and error into one string, so success reads "oknull": a result
        // of ok and a null exception.
        ParseManager.getInstance().verifyCode(lastCode(number), (r, e) -> done.set(r + e));
        await(() -> "oknull".equals(done.get()));
    }

    static String lastCode(String number) throws Exception {
        JSONArray sms = outbox(number);
        // The newest message's data object holds the code, so after a resend the latest code is
        // used.
        return sms.getJSONObject(sms.length() - 1).getJSONObject("data").getString("code");
    }

    @Test
    public void verifyPicksCountrySendsCodeAndOpensCodeDialog() throws Exception {
        signUp(newName(), "1");
        final VerifyUserActivity verify = Robolectric.buildActivity(VerifyUserActivity.class).setup().get();
        // The country picker opens as an AlertDialog whose list is read and clicked directly; it
        // must hold 250 entries with United Kingdom at 235.
        verify.findViewById(R.id.country_code).performClick();
        ListView countries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(250, countries.getCount());
        assertEquals("United Kingdom", countries.getItemAtPosition(235));
        shadowOf(countries).performItemClick(235);
        assertEquals("+44", ((TextView) verify.findViewById(R.id.country_code_text)).getText().toString());

        EditText phone = (EditText) verify.findViewById(R.id.phone_number);
        // Two digits are rejected with a toast; it is awaited rather than checked at once.
        phone.setText("12");
        verify.findViewById(R.id.find_friends_go_button).performClick();
        await(() -> "Please enter a valid phone number".equals(ShadowToast.getTextOfLatestToast()));

        String number = "+44" + newLocal();
        // The number is entered without its +44 prefix, because the country is chosen separately;
        // the stored and forwarded number must carry the prefix again.
        phone.setText(number.substring(3));
        verify.findViewById(R.id.find_friends_go_button).performClick();
        // peekNextStartedActivity waits without consuming the intent, so getNextStartedActivity
        // can still take it below.
        await(() -> shadowOf(verify).peekNextStartedActivity() != null);
        Intent next = shadowOf(verify).getNextStartedActivity();
        assertEquals(FindFriendsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("showDialog", false));
        assertEquals(number, next.getStringExtra("number"));
        assertEquals(number, YoApplication.getInstance().getLocalString(YoConstants.KEY_NUMBER));
        // The country code is saved without its plus sign.
        assertEquals("44", YoApplication.getInstance().getLocalString(YoConstants.KEY_COUNTRY_CODE));
        // Exactly one text has gone to the new number.
        assertEquals(1, outbox(number).length());

        verify.findViewById(R.id.find_friends_cancel_button).performClick();
        assertTrue(verify.isFinishing());
    }

    @Test
    public void codeDialogResendsCancelsRejectsWrongCodeAndVerifies() throws Exception {
        signUp(newName(), "1");
        final String number = "+44" + newLocal();
        // Builds the intent that opens FindFriendsActivity straight into its code dialog, with the
        // number and country code as extras.
        Intent intent = new Intent().putExtra("showDialog", true).putExtra("number", number).putExtra("countryCode", "44");
        Robolectric.buildActivity(FindFriendsActivity.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_resend_button).performClick();
        assertTrue(dialog.isShowing()); // for the new code
        // The resend is the first text to this fresh number, so exactly one message is expected.
        await(() -> outbox(number).length() == 1);

        // A fresh activity from the same intent shows its own dialog, and that dialog's cancel
        // button finishes the activity.
        FindFriendsActivity cancelled = Robolectric.buildActivity(FindFriendsActivity.class, intent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel_button).performClick();
        assertTrue(cancelled.isFinishing());

        FindFriendsActivity find = Robolectric.buildActivity(FindFriendsActivity.class, intent).setup().get();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final EditText code = (EditText) dialog.findViewById(R.id.textView);
        final View error = dialog.findViewById(R.id.error);
        // A wrong code must show the error view and empty the field; one second later the error is
        // hidden again.
        code.setText("x");
        dialog.findViewById(R.id.dialog_invite_button).performClick();
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("", code.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, error.getVisibility());

        // The real code from the outbox must close the dialog, give the users list an adapter and
        // set phoneVerified on the server.
        code.setText(lastCode(number));
        dialog.findViewById(R.id.dialog_invite_button).performClick();
        final ListView list = (ListView) find.findViewById(R.id.usersList);
        await(() -> list.getAdapter() != null);
        assertFalse(dialog.isShowing());
        // fetch reloads the user from the server, so the flag is read as stored there, not from a
        // local copy.
        assertTrue(ParseUser.getCurrentUser().fetch().getBoolean("phoneVerified"));
    }

    @Test
    public void verifiedUserSeesContactsThatAreUsersAndYosThem() throws Exception {
        String me = newName();
        signUp(me, "1");
        // ann is verified under the UK code and bob under +1; each verifyPhone acts as the user
        // just signed up.
        String ann = newName(), annLocal = newLocal();
        signUp(ann, "1");
        verifyPhone("+44" + annLocal, "44");
        String bob = newName(), bobNumber = "+1" + newLocal();
        signUp(bob, "1");
        verifyPhone(bobNumber, "1");
        final AtomicReference<String> blocked = new AtomicReference<String>();
        // bob is still the current user, so this makes bob block me; that is why the Yo to bob
        // later shows ERROR.
        ParseManager.getInstance().block(me, (r, e) -> blocked.set(r));
        await(() -> blocked.get() != null);
        // Switches the session to me before the screen is built.
        ParseUser.logIn(me, "1");
        YoApplication.getInstance().saveLocalString(YoConstants.KEY_NUMBER, "+44" + newLocal());
        YoApplication.getInstance().saveLocalString(YoConstants.KEY_COUNTRY_CODE, "44");
        // X is stored first and ann second; the stored order is checked again after both Yos.
        YoApplication.getInstance().saveUsersStrList(YoApplication.USERS, new ArrayList<>(Arrays.asList("X", ann)));
        // Ann's number is in national form, a leading 0 and a space after three digits, and Bob's
        // has brackets and spaces, so the app must reduce both to the verified numbers to match;
        // Nobody's 555 matches no user, which leaves two rows.
        Contacts.rows.add(new Object[] { "Ann", "0" + annLocal.substring(0, 3) + " " + annLocal.substring(3) });
        Contacts.rows.add(new Object[] { "Bob", "+1 (" + bobNumber.substring(2, 5) + ") " + bobNumber.substring(5) });
        Contacts.rows.add(new Object[] { "Nobody", "555" });

        FindFriendsActivity find = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
        final ListView list = (ListView) find.findViewById(R.id.usersList);
        await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Idles so the list lays out its child views before their holders are read from the tags.
        shadowOf(Looper.getMainLooper()).idle();
        final FriendsListAdapter.FriendsViewHolder annRow = (FriendsListAdapter.FriendsViewHolder) list.getChildAt(0).getTag();
        final FriendsListAdapter.FriendsViewHolder bobRow = (FriendsListAdapter.FriendsViewHolder) list.getChildAt(1).getTag();
        assertEquals(ann, annRow.usernameText.getText().toString());
        assertEquals("Ann", annRow.nameText.getText().toString());
        assertEquals("Bob", bobRow.nameText.getText().toString());

        // bob has blocked me, so his Yo fails and his row shows ERROR in place of the name.
        list.getChildAt(1).performClick();
        await(() -> "ERROR".equals(bobRow.usernameText.getText().toString()));
        list.getChildAt(0).performClick();
        await(() -> "SENT".equals(annRow.usernameText.getText().toString()));
        // Each tapped name is moved to the front, ann last and so first; bob is kept although his
        // Yo failed, and X ends up last.
        assertEquals(Arrays.asList(ann, bob, "X"), YoApplication.getInstance().getUsersStrList(YoApplication.USERS));
        // After two seconds the status text reverts to the username.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ann, annRow.usernameText.getText().toString());

        // ann's row is scrolled away (recycled for bob) and back (a new row) while her Yo is out
        int sent = outbox(ann).length();
        // Taps ann, then makes the adapter rebind that same view to bob at position 1 and build a
        // fresh view for ann, which is tapped as well while the first Yo is still out.
        list.getChildAt(0).performClick();
        FriendsListAdapter adapter = (FriendsListAdapter) list.getAdapter();
        adapter.getView(1, list.getChildAt(0), list);
        View annAgain = adapter.getView(0, null, list);
        annAgain.performClick();
        final TextView annText = ((FriendsListAdapter.FriendsViewHolder) annAgain.getTag()).usernameText;
        // The fresh view must show SENT, the recycled view must keep bob's name, and the two taps
        // must add only one message to ann's outbox, so the reply never writes into the row now
        // showing bob.
        await(() -> "SENT".equals(annText.getText().toString()));
        assertEquals(bob, annRow.usernameText.getText().toString());
        assertEquals(sent + 1, outbox(ann).length());
    }
}
