/*
 * Checks the app's first screens: launching SplashActivity and following every activity it starts
 * must end on the welcome screen showing the login text, and each welcome button must start the
 * right screen with the right extras. follow replays the chain of started intents by building each
 * activity in turn, texts collects visible text from a view tree, and screenshot renders a screen
 * to a PNG and prints its texts, so a run leaves both a picture and a text dump of the screen it
 * reached. texts is also used by other test classes.
 */
package com.jalvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvero.activities.LoginActivity;
import com.jalvero.activities.SplashActivity;
import com.jalvero.activities.WelcomeActivity;
import com.jalvero.activities.WhatIsYoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Launch and welcome. StartTest#launch is also the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends ServerTestBase {

    /** Follows the activities the launcher starts, as Android would, to the screen it reaches. */
    @SuppressWarnings("unchecked")
    static Activity follow(Activity from) throws Exception {
        // Each built activity may start another while it is set up; the loop keeps building until
        // one starts nothing and returns that last one, or from itself if it started nothing.
        Intent next = shadowOf(from).getNextStartedActivity();
        Activity current = from;
        while (next != null) {
            // Needs an explicit component on each intent, since getComponent returns null for an
            // implicit one.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            current = Robolectric.buildActivity(type, next).setup().get();
            next = shadowOf(current).getNextStartedActivity();
        }
        return current;
    }

    static List<String> texts(View view, List<String> out) {
        // Only visible TextViews with non-empty text count, which includes buttons and edit
        // fields; a hidden view's own text is skipped, but its children are still walked because
        // the recursion below does not check visibility.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.add(text.toString());
            }
        }
        // Depth-first in child order, so the list follows layout order, e.g. category tiles read
        // left to right in YoStoreActivityTest.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a zero width or height makes createBitmap throw, so
        // the activity must be set up before this is called.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative path, so the file lands under the test run's working directory; mkdirs creates
        // the screenshots folder when it is missing.
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + texts(root, new ArrayList<String>())
                + "\nScreenshot: " + file.getAbsolutePath());
    }

    @Test
    public void launch() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity reached = follow(splash);
        screenshot(reached, "phone");
        assertTrue(reached instanceof WelcomeActivity);
        List<String> texts = texts(reached.getWindow().getDecorView(), new ArrayList<String>());
        // The collected texts are the failure message, so a wrong screen reports what it did
        // display.
        assertTrue(texts.toString(), texts.contains(reached.getString(R.string.login)));
    }

    @Test
    public void welcomeRowsOpenLoginSignUpAndWhatIs() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        welcome.findViewById(R.id.welcome_login_button).performClick();
        // getNextStartedActivity consumes the recorded intent, so each button's intent is read
        // right after its own click.
        Intent login = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Reading with a default of true makes a missing extra fail, so the login button must send
        // perform_sign_up as false explicitly.
        assertFalse(login.getBooleanExtra("perform_sign_up", true));
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals(loginScreen.getString(R.string.tap_to_login),
                ((TextView) loginScreen.findViewById(R.id.LoginGoText)).getText().toString());

        welcome.findViewById(R.id.welcome_signup_button).performClick();
        Intent signUp = shadowOf(welcome).getNextStartedActivity();
        // The default of false here likewise makes a missing extra fail.
        assertTrue(signUp.getBooleanExtra("perform_sign_up", false));
        LoginActivity signUpScreen = Robolectric.buildActivity(LoginActivity.class, signUp).setup().get();
        EditText password = (EditText) signUpScreen.findViewById(R.id.LoginChoosePasswordText);
        // Masking with TYPE_MASK_CLASS drops variation flags such as password, so only the input
        // class is compared and the sign-up password field must be numeric.
        assertEquals(InputType.TYPE_CLASS_NUMBER, password.getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals(signUpScreen.getString(R.string.tap_to_signup),
                ((TextView) signUpScreen.findViewById(R.id.LoginGoText)).getText().toString());

        welcome.findViewById(R.id.welcome_what_is_yo_button).performClick();
        assertEquals(WhatIsYoActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
