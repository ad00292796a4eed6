/*
 * Drives SharingActivity with SEND intents the way another app would, and checks that the shared
 * link or image reaches friends by reading what the server recorded through lastMessage and
 * outbox. A fresh account is logged in with two newly created friends saved as its users list, so
 * list rows 0 and 1 are those friends in that order. Text with no link, a null text, or an
 * unsupported MIME type must close the screen with a toast.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvero.activities.SharingActivity;
import com.jalvero.application.YoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/** A link or an image shared from another app (SEND) goes to friends as a Yo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingActivityTest extends YoTestBase {

    static SharingActivity share(String type, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text);
        // setup() runs create, start and resume, so the activity has already read the intent and
        // filled its list when this returns.
        return Robolectric.buildActivity(SharingActivity.class, intent).setup().get();
    }

    static String[] friends() throws Exception {
        String ann = newName();
        String bob = newName();
        signUp(ann, "1");
        signUp(bob, "1");
        // Both friends are signed up first, then logIn makes a third account the current user; the
        // saved users list is what the activity shows, in this order.
        logIn(newName());
        YoApplication.getInstance().saveStringList("users", new ArrayList<String>(Arrays.asList(ann, bob)));
        return new String[] { ann, bob };
    }

    @Test
    public void aLinkGoesToTheTappedFriendOrToAll() throws Exception {
        final String[] friends = friends();
        // Only the URL inside the surrounding words is expected to be sent, so the activity has to
        // pick it out of the text.
        SharingActivity screen = share("text/plain", "look: http://news.example/a?b=1 now");
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        final TextView ann = (TextView) list.getChildAt(0);
        assertEquals(friends[0], ann.getText().toString());
        shadowOf(list).performItemClick(0);
        // The row switches to the sending text at once and to the sent text only when the server
        // answers, which await waits for.
        assertEquals(screen.getString(R.string.sending), ann.getText().toString());
        await(() -> ann.getText().toString().equals(screen.getString(R.string.sent)));
        assertEquals("http://news.example/a?b=1", lastMessage(friends[0]).getString("link"));

        final TextView all = (TextView) screen.findViewById(R.id.yo_all_textview);
        // The all row sends to both friends again, so the first friend's outbox now holds two
        // entries: the single send above plus this one.
        all.performClick();
        await(() -> all.getText().toString().equals(screen.getString(R.string.sent)));
        assertEquals(2, outbox(friends[0]).length());
        assertEquals("http://news.example/a?b=1", lastMessage(friends[1]).getString("link"));
    }

    @Test
    public void anImageIsUploadedAndItsLinkSent() throws Exception {
        final String[] friends = friends();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 640x480 PNG served through the content resolver for the shared URI gives the
        // activity image bytes to read and scale.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(YoApplication.getInstance().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);
        SharingActivity screen = Robolectric.buildActivity(SharingActivity.class, intent).setup().get();

        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Row 1 is the second friend, so the image goes only to them.
        final TextView bob = (TextView) list.getChildAt(1);
        shadowOf(list).performItemClick(1);
        await(() -> bob.getText().toString().equals(screen.getString(R.string.sent)));
        // Wider than 320 px: scaled to 320 px wide (640 / 320 = 2, so 480 / 2 = 240 high).
        Bitmap sent = BitmapFactory.decodeStream(new URL(lastMessage(friends[1]).getString("link")).openStream());
        assertEquals(320, sent.getWidth());
        assertEquals(240, sent.getHeight());
    }

    @Test
    public void textWithoutALinkOrAnotherTypeIsRefused() throws Exception {
        // Three refused cases: plain text with no URL, plain text with a null extra, and a type
        // that is neither text nor image even though it carries a URL.
        for (String[] shared : new String[][] { { "text/plain", "no link here" }, { "text/plain", null }, { "application/pdf", "http://a.example" } }) {
            SharingActivity screen = share(shared[0], shared[1]);
            // isFinishing is already true after setup, and the toast text is compared as a literal
            // string rather than through a resource.
            assertTrue(screen.isFinishing());
            assertEquals("You can only share a link or image", ShadowToast.getTextOfLatestToast());
        }
    }
}
