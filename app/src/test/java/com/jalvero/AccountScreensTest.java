/*
 * Drives the account screens through Robolectric. Each test builds an activity, clicks its views
 * and checks the started intents, toasts and dialogs, and for server-backed steps it also checks
 * the state read back from the server. Tests that need a session first log in a fresh name. The
 * helpers recover and nextDialog step the main looper's clock so that delayed UI changes and
 * dialogs come due. PhotoCamera, halves, dominant and shown let the profile test push a known
 * two-colour picture through the camera and check its rotation by colour alone.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvero.activities.EditProfileActivity;
import com.jalvero.activities.FindFriendMenuActivity;
import com.jalvero.activities.FindFriendsActivity;
import com.jalvero.activities.HowToActivity;
import com.jalvero.activities.MainActivity;
import com.jalvero.activities.RecoverPassActivity;
import com.jalvero.activities.ResetPassActivity;
import com.jalvero.activities.UpdateEmailActivity;
import com.jalvero.application.YoApplication;
import com.jalvero.utils.ActivityUtils;
import com.jalvero.utils.Logger;
import com.jalvero.views.CameraPreviewSurface;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The v2 screens started by intent (menu, how-to, passcode, e-mail and profile). */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends YoTestBase {

    /**
     * Consumes the next started intent, so successive calls see later starts in order;
     * peekNextStartedActivity leaves the intent queued.
     */
    static String started(Activity screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void findFriendMenuOpensContactsOrTheMainScreen() {
        FindFriendMenuActivity menu = Robolectric.buildActivity(FindFriendMenuActivity.class).setup().get();
        menu.findViewById(R.id.contacts).performClick();
        // Peeked rather than consumed, so that started() below still checks this same intent's
        // target.
        Intent contacts = shadowOf(menu).peekNextStartedActivity();
        // With a default of true, the assertion passes only when the menu explicitly puts the
        // extra as false.
        assertFalse(contacts.getBooleanExtra(FindFriendsActivity.SHOW_COMPLETE_BOTTOM_TEXT, true));
        assertEquals(FindFriendsActivity.class.getName(), started(menu));
        menu.findViewById(R.id.done).performClick();
        assertEquals(MainActivity.class.getName(), started(menu));
    }

    @Test
    public void howToShowsFivePagesWithTheirHeadersAndLogsTheTime() {
        ActivityController<HowToActivity> controller = Robolectric.buildActivity(HowToActivity.class).setup();
        HowToActivity screen = controller.get();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.gif_viewpager);
        TextView header = (TextView) screen.findViewById(R.id.tutorial_header);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(screen.getString(R.string.tutorial_send_yo), header.getText().toString());
        pager.setCurrentItem(4);
        assertEquals(screen.getString(R.string.tutorial_yoindex), header.getText().toString());
        ArrayList<View> pages = new ArrayList<View>();
        // Finds the page view whose content description equals the header text, which ties the
        // page image to its header.
        pager.findViewsWithText(pages, header.getText(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(pages.get(0) instanceof ImageView);

        // Back is swallowed, and the tutorial stays open.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        // Logging is switched on before the pause because Logger.log writes nothing while enabled
        // is false; the test expects the pause to log the analytics view-time line.
        Logger.enabled = true;
        controller.pause();
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.startsWith("Viewed YOOnboardingController: ViewTime "));
    }

    @Test
    public void updateEmailSavesAValidAddressOnTheServer() throws Exception {
        logIn(newName());
        final UpdateEmailActivity screen = Robolectric.buildActivity(UpdateEmailActivity.class).setup().get();
        EditText email = (EditText) screen.findViewById(R.id.email);
        // A malformed address must raise the toast and leave the progress bar hidden.
        email.setText("nope");
        screen.findViewById(R.id.update_email_go_button).performClick();
        assertEquals(screen.getString(R.string.please_enter_email), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.update_email_progress_bar).getVisibility());

        String address = newName().toLowerCase() + "@mail.example";
        email.setText(address);
        screen.findViewById(R.id.update_email_go_button).performClick();
        // The test waits for the screen to finish before fetching the user, expecting the save to
        // be done by then.
        await(screen::isFinishing);
        assertEquals(address, ParseUser.getCurrentUser().fetch().getEmail());
    }

    @Test
    public void resetPassChangesThePasswordOnTheServerWhenBothMatchAndDifferFromTheName() throws Exception {
        String me = logIn(newName());
        // The token is read before the change, for the later RPC check that the session survives
        // it.
        String token = YoApplication.getInstance().getToken();
        final ResetPassActivity screen = Robolectric.buildActivity(ResetPassActivity.class).setup().get();
        EditText password = (EditText) screen.findViewById(R.id.password);
        EditText verify = (EditText) screen.findViewById(R.id.password_verify);
        // Two refusals are checked: entries that differ, and a password equal to the user name.
        // Both must show the mismatch toast, and the toast is reset each time so that the second
        // check cannot pass on the first toast.
        for (String[] refused : new String[][] {{"123", "124"}, {me, me}}) {
            password.setText(refused[0]);
            verify.setText(refused[1]);
            screen.findViewById(R.id.reset_password_go_button).performClick();
            assertEquals(screen.getString(R.string.passcode_mismatch), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        assertFalse(screen.isFinishing());
        verify.setText("123");
        password.setText("123");
        screen.findViewById(R.id.reset_password_go_button).performClick();
        await(screen::isFinishing);
        assertEquals("{\"contacts\":[]}", rpc("get_contacts", token, "{}")); // this log-in stays
        // Logging out and back in with the new password shows that the server stored it.
        ParseUser.logOut();
        assertEquals(me, ParseUser.logIn(me, "123").getUsername());

        // A fresh screen is built, since the first one is already finishing.
        ResetPassActivity cancelled = Robolectric.buildActivity(ResetPassActivity.class).setup().get();
        cancelled.findViewById(R.id.password_cancel).performClick();
        assertTrue(cancelled.isFinishing());
    }

    /** A new recover screen: types the name and taps to recover. */
    static RecoverPassActivity recover(String name) {
        RecoverPassActivity screen = Robolectric.buildActivity(RecoverPassActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.username)).setText(name);
        screen.findViewById(R.id.tap_to_recover).performClick();
        return screen;
    }

    /** The title of the next dialog shown (the clock running on), which is then dismissed. */
    static String nextDialog() throws Exception {
        // Each poll advances the main looper's clock by 200 ms, so dialogs posted with a delay
        // come due while the test waits.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
        });
        // The dialog is dismissed before its title is read, so the next call waits for a newly
        // shown dialog instead of returning this one again.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void recoverPassSendsANewPasscodeByEmailOrTextElseOffersToMailUs() throws Exception {
        // An empty name swaps the button text for a prompt, which must be back to the normal text
        // one second later.
        RecoverPassActivity empty = recover("");
        TextView tap = (TextView) empty.findViewById(R.id.tap_to_recover);
        assertEquals(empty.getString(R.string.please_enter_username), tap.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(empty.getString(R.string.tap_to_recover), tap.getText().toString());
        // With an unknown name, the test waits for a non-empty reply text and then expects the
        // button to be clickable again a second later.
        final TextView wrong = (TextView) recover(newName()).findViewById(R.id.tap_to_recover);
        await(() -> !wrong.getText().toString().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(wrong.isClickable());
        empty.findViewById(R.id.go_back).performClick();
        assertTrue(empty.isFinishing());

        // Three accounts are made: one with an e-mail address, one with a verified phone number
        // and one with neither. Logging out leaves the recover screens with no session.
        String mailed = newName();
        String address = mailed.toLowerCase() + "@mail.example";
        ParseUser user = signUp(mailed, "1");
        user.setEmail(address);
        user.save();
        String texted = newName();
        String number = "+1" + FindFriendsTest.newLocal();
        signUp(texted, "1");
        FindFriendsTest.verifyPhone(number, "1");
        String neither = newName();
        signUp(neither, "1");
        ParseUser.logOut();

        RecoverPassActivity screen = recover(mailed);
        // A second tap while the first request is still running is refused with the
        // already-recovering text.
        screen.findViewById(R.id.tap_to_recover).performClick();
        assertEquals(screen.getString(R.string.already_recovering), ((TextView) screen.findViewById(R.id.tap_to_recover)).getText().toString());
        assertEquals(screen.getString(R.string.email_sent_message), nextDialog());
        // The outbox for the address holds the mail, and its passcode must log in, which shows the
        // passcode became the new password.
        JSONObject sent = outbox(address).getJSONObject(0);
        assertEquals("email", sent.getString("type"));
        assertEquals(mailed, ParseUser.logIn(mailed, sent.getJSONObject("data").getString("passcode")).getUsername());

        recover(texted);
        assertEquals(screen.getString(R.string.text_sent_message), nextDialog());
        // The passcode text is the second message sent to that number, after the one from
        // verifying the phone.
        assertEquals(texted, ParseUser.logIn(texted, outbox(number).getJSONObject(1).getJSONObject("data").getString("passcode")).getUsername());

        final List<String> shown = new ArrayList<String>();
        RecoverPassActivity last = recover(neither);
        ((TextView) last.findViewById(R.id.tap_to_recover)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { shown.add(s.toString()); }
            @Override public void afterTextChanged(Editable s) { }
        });
        assertEquals(screen.getString(R.string.email_us), nextDialog());
        assertTrue(shown.contains(screen.getString(R.string.no_recovery_info)));
        // Two more seconds let the delayed reset run, after which the button takes taps again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(last.findViewById(R.id.tap_to_recover).isClickable()); // the user can try again
        // nextDialog dismissed this dialog, so it is shown again before its positive button is
        // clicked.
        ShadowAlertDialog.getLatestAlertDialog().show();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent is a chooser that wraps the mail intent as EXTRA_INTENT.
        Intent mail = shadowOf(last).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@mail.example", mail.getDataString());
    }

    /** Robolectric's camera taking a real picture; like a device's, it does not open a camera it lacks. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * Set by a test before the shot; takePicture hands these bytes straight to the JPEG
         * callback.
         */
        static byte[] picture;

        @Implementation
        protected static Camera open(int id) {
            // Only ids below the count registered through ShadowCamera.addCameraInfo open; any
            // other id throws, so a screen built before any camera info is added sees open fail.
            if (id < 0 || id >= Camera.getNumberOfCameras()) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(id);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The shutter and raw callbacks are never called; only the JPEG callback is, and
            // synchronously.
            jpeg.onPictureTaken(picture, null);
        }
    }

    /** A JPEG of the width and height, its left half of one colour, the right of another. */
    static byte[] halves(int width, int height, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The whole bitmap is filled with the right colour, then the left half is painted over.
        // With width 400, x 0 to 199 gets the left colour and 200 to 399 the right.
        bitmap.eraseColor(right);
        new Canvas(bitmap).drawRect(0, 0, width / 2, height, new Paint() {{ setColor(left); }});
        return ActivityUtils.toByteArray(bitmap);
    }

    /** The colour (Color.RED, GREEN or BLUE) that dominates the pixel at x, y (of 100 x 100). */
    static int dominant(Bitmap bitmap, int x, int y) {
        // x and y are percentages of the size: on a 256-pixel image, 25 and 10 read pixel (64,
        // 25).
        int pixel = bitmap.getPixel(bitmap.getWidth() * x / 100, bitmap.getHeight() * y / 100);
        int red = Color.red(pixel), green = Color.green(pixel), blue = Color.blue(pixel);
        // Only the largest channel is compared, since JPEG shifts colours slightly; ties fall to
        // green or to blue.
        return red > green && red > blue ? Color.RED : green > blue ? Color.GREEN : Color.BLUE;
    }

    /** The photo the view shows once loaded (opaque, unlike the placeholder's middle). */
    static Bitmap shown(final ImageView image) throws Exception {
        // Polls until the drawable is a bitmap whose centre pixel is fully opaque.
        await(() -> image.getDrawable() instanceof BitmapDrawable && Color.alpha(bitmap(image).getPixel(
                bitmap(image).getWidth() / 2, bitmap(image).getHeight() / 2)) == 255);
        return bitmap(image);
    }

    static Bitmap bitmap(ImageView image) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = PhotoCamera.class)
    public void editProfileTakesOrPicksThePhotoAndSavesItWithTheName() throws Exception {
        String me = logIn(newName());
        String token = YoApplication.getInstance().getToken();
        // No camera info has been added yet, so the screen must show the no-camera message and
        // disable the take button.
        EditProfileActivity noCamera = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals(View.VISIBLE, noCamera.findViewById(R.id.edit_profile_no_camera_message_layout).getVisibility());
        assertFalse(noCamera.findViewById(R.id.edit_profile_take_button).isEnabled());

        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera mounted at 270 degrees; the saved photo's rotation is checked against
        // this below.
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        PhotoCamera.picture = halves(400, 200, Color.RED, Color.BLUE);
        EditProfileActivity camera = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals(View.GONE, camera.findViewById(R.id.edit_profile_no_camera_message_layout).getVisibility());
        // Reads the activity's private camera field to check that the preview has started.
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).isPreviewing());
        camera.findViewById(R.id.edit_profile_take_button).performClick();
        assertEquals(camera.getString(R.string.saved), nextDialog()); // uploaded
        // The upload's local copy is read from the files directory and must be a 256 x 256 square.
        byte[] saved = Files.readAllBytes(new File(camera.getFilesDir(), "profilePhotoURL.jpg").toPath());
        Bitmap taken = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        assertEquals(256, taken.getWidth());
        assertEquals(256, taken.getHeight());
        assertEquals(Color.BLUE, dominant(taken, 25, 10)); // turned by 270 degrees: the right half on top
        // Red, from the left half, ends up at the bottom.
        assertEquals(Color.RED, dominant(taken, 25, 90));

        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ImageView photo = (ImageView) screen.findViewById(R.id.edit_profile_image);
        assertEquals(Color.BLUE, dominant(shown(photo), 25, 10)); // the taken photo, from the server
        screen.findViewById(R.id.edit_profile_existing_button).performClick();
        // The pick button must open the document picker for images. The result is then fed back as
        // a file URI to a solid green picture.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        File picked = new File(screen.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), halves(300, 300, Color.GREEN, Color.GREEN));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The centre pixel is read, since the whole picture is green.
        assertEquals(Color.GREEN, dominant(shown(photo), 50, 50));

        EditText name = (EditText) screen.findViewById(R.id.edit_profile_enter_name_text);
        name.requestFocus();
        assertTrue(name.hasFocus());
        name.setText("!!!");
        screen.findViewById(R.id.edit_profile_save_button).performClick();
        // A name of punctuation only is refused with a dialog; a real name is then saved and read
        // back from the server.
        assertEquals("Invalid Name", nextDialog());
        name.setText("Ann Lee");
        screen.findViewById(R.id.edit_profile_save_button).performClick();
        assertEquals(screen.getString(R.string.saved), nextDialog());
        assertEquals("Ann Lee", ParseUser.getCurrentUser().fetch().getString("name"));
        // The profile RPC must report the photo under the user's name in its photos path.
        assertTrue(rpc("get_profile", token, "{\"username\":\"" + me + "\"}").contains("/photos/" + me + ".jpg"));

        ActivityController<EditProfileActivity> controller = Robolectric.buildActivity(EditProfileActivity.class).setup();
        EditProfileActivity again = controller.get();
        assertEquals(Color.GREEN, dominant(shown((ImageView) again.findViewById(R.id.edit_profile_image)), 25, 10)); // the server's
        // Kept so that the release can be checked on this very object after the pause.
        Camera first = ReflectionHelpers.getField(again, "camera");
        controller.pause();
        assertTrue(shadowOf(first).isReleased()); // free for other apps while paused
        controller.resume(); // the take below uses the camera opened again
        rpc("logout", token, "{}"); // the session ends: the upload fails
        again.findViewById(R.id.edit_profile_take_button).performClick();
        // The failure shows a toast, and no dialog is left showing.
        await(() -> "Failed to upload photo".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void cameraPreviewFitsInItsOwnBoundsAlsoWhenTheCameraComesAfterLayout() {
        CameraPreviewSurface preview = new CameraPreviewSurface(YoApplication.getInstance());
        int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        preview.measure(width, height);
        preview.layout(0, 100, 300, 500); // below other views, as on the profile screen
        preview.setCamera(Camera.open(0), 0); // then a pass at the same place
        // A second measure and layout at unchanged bounds must still size the surface for the
        // camera set in between.
        preview.measure(width, height);
        preview.layout(0, 100, 300, 500);
        View surface = preview.getChildAt(0);
        assertEquals(226, surface.getHeight()); // the 640 x 480 preview across 300 px
        // Centred in the 400 px height: (400 - 226) / 2 = 87, counted from the preview's own top
        // and not from 100, where the preview sits in its parent.
        assertEquals(87, surface.getTop());
    }
}
