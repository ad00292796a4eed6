/*
 * Static helpers for the v2 screens: dialogs and toasts, field setup, e-mail and maps intents,
 * bitmap work, image loading, link extraction and choosers. init must run before
 * isNetworkAvailable or getAppVersion, which read the static context; the other helpers take a
 * context as an argument. The image helpers chain together. rotateAndScale and encodeImage decode
 * the bytes, resize them through scaleBitmap, and compress through toByteArray.
 */
package com.jalvero.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalvero.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.yo.adapters.UsersListAdapter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers the v2 screens share: toasts, the network check and its dialog, maps links, view times. */
public class ActivityUtils {

    /**
     * Set only by init; until then it is null, and the helpers that read it throw.
     */
    private static Context context;

    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    /** Hides the keyboard before a screen closes. */
    public static void prepareFinish(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            // Passes the focused view to UsersListAdapter.hideKeyboard; with nothing focused,
            // nothing is done.
            UsersListAdapter.hideKeyboard(focus);
        }
    }

    public static void hideKeyboard(Activity activity) {
        // Does the same work as prepareFinish.
        prepareFinish(activity);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // No active network comes back as null and counts as offline. A network that exists but is
        // not connected also counts as offline.
        return network != null && network.isConnected();
    }

    public static void showNoConnectionDialog(Activity activity) {
        // The OK button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(activity).setTitle(R.string.no_internet)
                .setMessage(R.string.no_internet_check_connection)
                .setPositiveButton(R.string.ok, null).show();
    }

    /** Opens the position in a maps app, the pin labelled with the name. */
    public static Intent createMapsIntent(String label, double latitude, double longitude) {
        // The coordinates join with a comma. For example, 52.1 and 4.3 give
        // geo:52.1,4.3?q=52.1,4.3(label). The label is URI-encoded, so spaces or parentheses in it
        // cannot break the query.
        String position = latitude + "," + longitude;
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + position + "?q=" + position + "(" + Uri.encode(label) + ")"));
    }

    /** A name field: one line, capitals, no suggestions. */
    public static void setupInputField(EditText field) {
        // These flags only shape the keyboard. The AllCaps filter below also turns pasted or typed
        // lowercase into capitals.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
    }

    /** Lets the user pick a mail app, with the message filled in. */
    public static void sendEmail(Activity activity, String to, String subject, String text) {
        // ACTION_SENDTO with a mailto URI limits the choice to apps that handle e-mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to))
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static boolean isValidEmail(String email) {
        // The whole string must match, so surrounding spaces fail, and a null address throws.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** The image file decoded at the largest power-of-two reduction still at least width x height. */
    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only reads the size into outWidth and outHeight, without decoding any
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // The loop doubles the factor while one more halving still meets both bounds. For example,
        // 4000x3000 toward 1000x750 goes 1, 2, 4, then stops because 4000/8 = 500 < 1000, so the
        // result is 1000x750. An unreadable file leaves sizes of -1, so the loop is skipped and
        // the second decode returns null.
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Stretches to exactly width x height, so a different aspect ratio is distorted; filtering
        // smooths the result.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The bitmap as JPEG. */
    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses at quality 90 out of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A camera picture turned by the degrees and scaled to width x height, as JPEG. */
    public static byte[] rotateAndScale(byte[] picture, int degrees, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Rotating makes a new bitmap; at 90 or 270 degrees its width and height swap before the
        // scaling step.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return toByteArray(scaleBitmap(bitmap, width, height));
    }

    /** The image as base64 JPEG, scaled down to fit width x height. */
    public static String encodeImage(byte[] image, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        // The smaller ratio keeps the aspect ratio, and the cap at 1 stops small images from being
        // enlarged. For example, 2000x1000 into 500x500 gives min(0.25, 0.5) = 0.25, so the result
        // is 500x250.
        float scale = Math.min(1, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
        bitmap = scaleBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
        // NO_WRAP leaves out line breaks, so the text stays on one line.
        return Base64.encodeToString(toByteArray(bitmap), Base64.NO_WRAP);
    }

    public static void logViewTime(String label, long milliseconds) {
        // The trimmed label becomes the category, and the action carries the duration; for
        // example, 1500 gives "ViewTime 1500".
        new com.jalvero.analytics.AnalyticsEvent(label.trim(), "ViewTime " + milliseconds).send();
    }

    /** A button of a dialog made by createDialog: button 1 or 2. */
    public interface DialogButtonClickCallback {
        void onClick(Dialog dialog, View button, int buttonNumber);
    }

    /**
     * A dialog with one button (text one, "OK" when null) and a second one when its text is given;
     * each button calls its callback.
     */
    public static Dialog createDialog(String title, String message, String buttonOneText, String buttonTwoText,
                                      Context context, final DialogButtonClickCallback buttonOne,
                                      final DialogButtonClickCallback buttonTwo) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button is button 1, and any other button, here only the negative
                // one, is button 2.
                int number = which == DialogInterface.BUTTON_POSITIVE ? 1 : 2;
                DialogButtonClickCallback callback = number == 1 ? buttonOne : buttonTwo;
                if (callback != null) {
                    // The dialog passed in is the AlertDialog built below, so both casts hold;
                    // getButton(which) gives the view that was clicked.
                    callback.onClick((Dialog) dialog, ((AlertDialog) dialog).getButton(which), number);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(buttonOneText != null ? buttonOneText : context.getString(R.string.ok), listener);
        if (buttonTwoText != null) {
            builder.setNegativeButton(buttonTwoText, listener);
        }
        // The dialog is created but not shown, so the caller must call show.
        return builder.create();
    }

    /** The http(s) links in the text, in order. */
    public static ArrayList<String> extractLinks(String text) {
        ArrayList<String> links = new ArrayList<String>();
        // \S+ runs up to the next whitespace, so a full stop right after a link stays part of it.
        // The scheme must be lowercase.
        Matcher matcher = Pattern.compile("https?://\\S+").matcher(text);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }

    /** The app's version name ("" when unknown). */
    public static String getAppVersion() {
        try {
            // Reads this package's own info through the static context, and a missing package
            // gives "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Shows the image at the URL in the view, decoded at about that size, its corners rounded by the radius. */
    public static void loadImage(Context context, String url, ImageView view, int width, int height, int cornerRadius) {
        // With memory and disk caching, repeated rows reuse an image once it has loaded; the
        // displayer rounds the corners by cornerRadius.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(cornerRadius)).build();
        // ImageSize sets the size the image is decoded at, and the null listeners mean no
        // callbacks.
        ImageLoader.getInstance().displayImage(url, new ImageViewAware(view), options, new ImageSize(width, height), null, null);
    }

    /**
     * A chooser for the intent over the apps that take it, less the excluded packages; throws when no
     * other app takes it.
     */
    public static Intent createChooserExcluding(Intent intent, String[] excludedPackages, Context context) {
        List<Intent> targets = new ArrayList<Intent>();
        // Flags of 0 list every matching activity, and each kept one gets its own copy of the
        // intent, aimed at its package and class.
        for (ResolveInfo target : context.getPackageManager().queryIntentActivities(intent, 0)) {
            // excludedPackages must not be null, and a match compares whole package names only.
            if (!Arrays.asList(excludedPackages).contains(target.activityInfo.packageName)) {
                targets.add(new Intent(intent).setClassName(target.activityInfo.packageName, target.activityInfo.name));
            }
        }
        // The first target becomes the chooser's main intent, and the rest go in as
        // EXTRA_INITIAL_INTENTS. With no target left, remove(0) throws IndexOutOfBoundsException.
        Intent chooser = Intent.createChooser(targets.remove(0), null);
        return chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[targets.size()]));
    }
}
