/*
 * Lets the user change their display name and profile photo, either by taking the photo with a
 * live camera preview or by picking an existing image. onResume opens a camera, preferring a
 * front-facing one, and hands it to the preview surface; onPause takes it back, so the camera
 * field is only set while the screen is in the foreground. A taken or picked photo ends up as the
 * encodedPhoto string. The save button raises the working shield and calls saveName, whose success
 * leads through saveProfile's upload to the saved dialog, and every network outcome lowers the
 * shield again.
 */
package com.jalvero.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvero.R;
import com.jalvero.application.YoApplication;
import com.jalvero.api.ApiClient;
import com.jalvero.utils.ActivityUtils;
import com.jalvero.utils.Logger;
import com.jalvero.views.CameraPreviewSurface;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class EditProfileActivity extends BaseActivity implements TextView.OnEditorActionListener {

    private LinearLayout buttonRow1;
    private LinearLayout buttonRow2;

    private Button existingButton;
    private Button takeButton;
    private ImageView profileImage;

    private TextView instructions;
    private Button backButton;
    private Button saveButton;

    private RelativeLayout noCameraLayout;
    private LinearLayout enterNameRow;

    /**
     * The name the user types; saveName sends its text as it stands, even when it is empty or
     * unchanged.
     */
    EditText enterNameText;

    /**
     * Set only by openCamera. It is null while the screen is paused or when no camera could be
     * opened.
     */
    Camera camera;
    private LinearLayout dummyFocusLayout;
    /**
     * Upload form of the chosen photo, made by ActivityUtils.encodeImage with 640 by 640
     * arguments. It stays null until a photo is taken or picked, and saveName and saveProfile skip
     * the upload while it is null.
     */
    String encodedPhoto;

    //rotate picture when we save the image after capturing it
    int pictureOrientation = 0;

    private TextView noCameraText;
    private LinearLayout inputElements;

    private CameraPreviewSurface cameraPreview;

    /**
     * Overlay shown while a save is running. It swallows touches and is hidden again by every
     * outcome of the save chain.
     */
    RelativeLayout workingShield;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        noCameraLayout = (RelativeLayout) findViewById(R.id.edit_profile_no_camera_message_layout);
        noCameraText = (TextView)findViewById(R.id.edit_profile_no_camera_message_text);

        cameraPreview = (CameraPreviewSurface) findViewById(R.id.camera_preview_surface);
        dummyFocusLayout = (LinearLayout) findViewById(R.id.edit_profile_dummy_focus_layout);

        inputElements = (LinearLayout) findViewById(R.id.edit_profile_input_elements);
        buttonRow1 = (LinearLayout) findViewById(R.id.edit_profile_button_row_1);
        enterNameRow = (LinearLayout) findViewById(R.id.edit_profile_enter_name_row);
        buttonRow2 = (LinearLayout) findViewById(R.id.edit_profile_button_row_2);

        existingButton = (Button) findViewById(R.id.edit_profile_existing_button);
        takeButton = (Button) findViewById(R.id.edit_profile_take_button);

        profileImage = (ImageView) findViewById(R.id.edit_profile_image);

        enterNameText = (EditText) findViewById(R.id.edit_profile_enter_name_text);
        instructions = (TextView) findViewById(R.id.edit_profile_instructions);
        backButton = (Button) findViewById(R.id.edit_profile_back_button);
        saveButton = (Button) findViewById(R.id.edit_profile_save_button);

        workingShield = (RelativeLayout) findViewById(R.id.edit_profile_working_shield);

        // These rows, the buttons and the name field all get the same height, derived from the
        // avatar size.
        styleViews(new View[]{buttonRow1, enterNameRow, buttonRow2, existingButton, takeButton, enterNameText, backButton, saveButton});

        Resources resources = YoApplication.getInstance().getResources();
        int paddingH = (int)resources.getDimension(R.dimen.horizontal_padding);
        int paddingV = (int)resources.getDimension(R.dimen.vertical_padding);
        instructions.setPadding(paddingH, paddingV, paddingH, paddingV);

        // profileImage is made square at two thirds of the avatar size and padded by a ninth of
        // it. For example, an avatar size of 90 gives a 60 by 60 view with 10 pixels of padding.
        sizeImageViews(new ImageView[]{profileImage});
        int padding = YoApplication.getInstance().getAvatarSize()/9;
        profileImage.setPadding(padding, padding, padding, padding);

        enterNameText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        enterNameText.setImeActionLabel(getResources().getString(R.string.done), EditorInfo.IME_ACTION_DONE);
        // When the name field loses focus, focus moves to the dummy layout rather than to another
        // view, which is also where clearFocus in onEditorAction ends up.
        enterNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    dummyFocusLayout.requestFocus();
                }
            }
        });

        //fix camera preview sizing
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)cameraPreview.getLayoutParams();
        // The preview fills the screen below the header: a 1280-pixel display with a 250-pixel
        // header leaves 1030. The same params object goes to the no-camera layout, so the message
        // covers exactly the preview area.
        layoutParams.height = getWindowManager().getDefaultDisplay().getHeight()-computeHeaderHeight();
        noCameraLayout.setLayoutParams(layoutParams);

        noCameraText.setTypeface(YoApplication.getInstance().getBoldTypeface());

        cameraPreview.setLayoutParams(layoutParams);


        // The shield starts hidden, and only the save button raises it.
        workingShield.setVisibility(View.GONE);

        // Loads the current photo from the server before the user edits anything.
        refreshProfile();
        existingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before KitKat, a GET_CONTENT chooser is used and the result is later read
                // through a file path. From KitKat on, OPEN_DOCUMENT returns a document URI, which
                // onActivityResult reads through a file descriptor instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Profile Image"), SELECT_PICTURE);
                } else {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(intent, SELECT_PICTURE);
                }
            }
        });

        takeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The JPEG bytes from the camera are rotated by pictureOrientation, scaled to 256
                // by 256, stored and displayed. They are then uploaded at once through
                // saveProfile, without waiting for the save button.
                camera.takePicture(null, null, new android.hardware.Camera.PictureCallback() {
                    public void onPictureTaken(byte[] data, android.hardware.Camera camera) {

                        //make a new picture file
                        File pictureFile = new File(getFilesDir(), "profilePhotoURL.jpg");

                        if (pictureFile == null) {
                            return;
                        }

                        try {
                            // A failure here leaves encodedPhoto as it was, so saveProfile then
                            // uploads the previous photo, or shows the saved dialog if there was
                            // none.
                            saveProfilePhoto(ActivityUtils.rotateAndScale(data, pictureOrientation, 256, 256));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        saveProfile();
                    }
                });
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //this will finish when all tasks are done
                workingShield.setVisibility(View.VISIBLE);
                saveName();
            }
        });

        // Returning true consumes every touch that reaches the shield, so the controls below
        // cannot be used while it is visible. A touch also dismisses the keyboard.
        workingShield.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ActivityUtils.hideKeyboard(EditProfileActivity.this);
                return true;
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            enterNameText.clearFocus();

            handled = true;
        }
        return handled;
    }

    /**
     * The current user's cache entry is dropped before the fetch. On success, the returned
     * object's string is used as the URL, with disk caching allowed. On failure, the photo URL
     * held by the application is shown without disk caching.
     */
    private void refreshProfile() {
        ApiClient.getInstance().getProfileCache().remove(YoApplication.getInstance().getUsername());
        ApiClient.getInstance().fetchProfilePhoto(YoApplication.getInstance().getUsername(), new com.b.a.a.g() {
            @Override
            public void onSuccess(Object o, int statusCode) {
                loadProfileImage(o.toString(), true);
            }

            @Override
            public void onFailure(Object o, int statusCode) {
                loadProfileImage(YoApplication.getInstance().getProfilePhotoURL(), false);
            }
        });
    }


    /**
     * Uploads encodedPhoto when there is one and shows the saved dialog on success. A failed
     * upload only lowers the shield and shows a toast, leaving the screen open. Without a photo it
     * goes straight to the dialog.
     */
    final void saveProfile() {
        if(encodedPhoto != null) {
            ApiClient.getInstance().uploadProfilePhoto(encodedPhoto, new com.b.a.a.g() {
                @Override
                public void onSuccess(Object o, int statusCode) {
                    showSavedDialog();
                }

                @Override
                public void onFailure(Object o, int statusCode) {
                    workingShield.setVisibility(View.GONE);
                    Toast.makeText(EditProfileActivity.this, "Failed to upload photo", Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
            showSavedDialog();
        }
    }

    /**
     * Lowers the shield and builds the saved dialog; its first callback finishes the activity and
     * its second does nothing. The dialog is shown only if the activity is not already finishing,
     * because showing a dialog on a finishing activity's window can fail.
     */
    final void showSavedDialog() {
        workingShield.setVisibility(View.GONE);
        Dialog dialog = ActivityUtils.createDialog(getString(R.string.saved),
                getString(R.string.saved), null, null, this, new ActivityUtils.DialogButtonClickCallback() {
                    @Override
                    public void onClick(Dialog dialog, View button, int buttonNumber) {
                        finish();
                    }
                }, new ActivityUtils.DialogButtonClickCallback() {
                    @Override
                    public void onClick(Dialog dialog, View button, int buttonNumber) {
                    }
                });
        if(!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * First step of a save. The name is always sent, and only its success continues, either to the
     * photo upload when encodedPhoto is set or straight to the saved dialog. A rejected name
     * lowers the shield and shows an invalid-name dialog with empty callbacks, so no photo is
     * uploaded either.
     */
    final void saveName() {
        ApiClient.getInstance().updateName(enterNameText.getText().toString(), new com.b.a.a.g() {
            @Override
            public void onSuccess(Object o, int statusCode) {
                if (encodedPhoto != null) {
                    saveProfile();
                } else {
                    showSavedDialog();
                }
            }

            @Override
            public void onFailure(Object o, int statusCode) {
                workingShield.setVisibility(View.GONE);

                Dialog dialog = ActivityUtils.createDialog("Invalid Name", getString(R.string.invalid_account_name_dialog_message), null, null, EditProfileActivity.this, new ActivityUtils.DialogButtonClickCallback() {
                    @Override
                    public void onClick(Dialog dialog, View button, int buttonNumber) {

                    }
                }, new ActivityUtils.DialogButtonClickCallback() {
                    @Override
                    public void onClick(Dialog dialog, View button, int buttonNumber) {

                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Keeps the image in two forms: the encoded string for the upload and a file named
     * profilePhotoURL.jpg in the app's files directory. The old file is deleted and rewritten,
     * then shown from its file URI without disk caching. A write failure is only printed, and the
     * shield is lowered either way.
     */
    private void saveProfilePhoto(byte[] data) {
        encodedPhoto = ActivityUtils.encodeImage(data, 640, 640);

        //make a new picture file
        File pictureFile = new File(getFilesDir(), "profilePhotoURL.jpg");

        if (pictureFile != null) {
            pictureFile.delete();

            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                try {
                    fos.write(data);
                } finally {
                    fos.close();
                }

                loadProfileImage(Uri.fromFile(pictureFile).toString(), false);
            } catch (Exception error) {
                error.printStackTrace();
            }

            workingShield.setVisibility(View.GONE);
        }
    }

    /**
     * Leads to open the camera with a default display orientation
     * (useful when the activity creates or the device orientation changes)
     */
    private void openCamera() {
        // Camera.getNumberOfCameras and getCameraInfo need API 9, so on Froyo and below no camera
        // is opened and only the no-camera message appears.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            //set the display orientation of the surface depending on device orientation
            int numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int defaultCameraId = -1;

            // Picks the last front-facing camera, or the first camera when none faces the front.
            // With no cameras at all, the id stays -1.
            for(int i=0;i<numberOfCameras;i++){
                Camera.getCameraInfo(i, cameraInfo);
                if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                    defaultCameraId = i;
                } else if( defaultCameraId == -1 ) {
                    defaultCameraId = i;
                }
            }
            try {
                camera = Camera.open(defaultCameraId);

                Camera.getCameraInfo(defaultCameraId, cameraInfo); // @TargetApi(9)
                int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
                int degrees = 0;
                switch (rotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }

                // Front-facing cameras are mirrored, so their preview rotation is negated. A front
                // camera mounted at 270 with the display at 90 gives displayOrientation (360 - 360
                // % 360) % 360 = 0 and pictureOrientation (270 - 90 + 360) % 360 = 180. A back
                // camera at 90 with the display at 0 gives 90 for both.
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { // compensate the mirror
                    displayOrientation = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
                    pictureOrientation = (cameraInfo.orientation - degrees + 360) % 360;

                } else { // back-facing
                    displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
                    pictureOrientation = (degrees + cameraInfo.orientation)%360;
                }

                camera.setDisplayOrientation(displayOrientation);
            }
            catch(Exception error){
                // A failure to open or set up the camera is only printed. If the open itself
                // failed, camera stays null and the no-camera message below takes over.
                error.printStackTrace();
            }

            // The preview size is chosen before the camera reaches the preview surface, which
            // receives the same display rotation.
            if(camera != null) {
                hideNoCameraMessage();
                configurePreviewSize();

                cameraPreview.setCamera(camera, displayOrientation);
            }
        }

        // Covers both an older platform and a camera that could not be opened.
        if(camera == null){
            showNoCameraMessage();
        }
    }

    /**
     * Rotation applied to the preview. openCamera computes it and also passes it to the preview
     * surface.
     */
    private int displayOrientation = 0;

    /**
     * The no-camera layout covers the preview area and taking a picture is disabled;
     * hideNoCameraMessage reverses both.
     */
    private void showNoCameraMessage() {
        noCameraLayout.setVisibility(View.VISIBLE);
        takeButton.setEnabled(false);
    }

    private void hideNoCameraMessage() {
        noCameraLayout.setVisibility(View.GONE);
        takeButton.setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is reopened on every resume because onPause gives it up.
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraPreview.setCamera(null, 0); // stops and releases the camera; onResume opens it again
        camera = null;
    }

    private static final int SELECT_PICTURE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the existing-photo picker; canceled results and null data are ignored. The
        // image is decoded, on the pre-KitKat path through a file path with a sampled decode at
        // 100 by 100. It is then scaled to 256 by 256, turned into bytes, encoded into
        // encodedPhoto and shown right away. Unlike a taken photo, it is only uploaded when the
        // user saves.
        if (requestCode == SELECT_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    try {
                        Uri selectedImageUri = data.getData();
                        Bitmap bm = null;
                        byte[] dataBytes = null;

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            Bitmap bitmap = ActivityUtils.decodeSampledBitmap(getPathFromUri(selectedImageUri), 100, 100);
                            bm = ActivityUtils.scaleBitmap(bitmap, 256, 256);
                        }
                        else {
                            try {
                                ParcelFileDescriptor parcelFileDescriptor =
                                        getContentResolver().openFileDescriptor(selectedImageUri, "r");
                                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                                Bitmap bitmap  = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                                bm = ActivityUtils.scaleBitmap(bitmap, 256, 256);
                                parcelFileDescriptor.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // If the image could not be opened, bm stays null, and the previous photo
                        // and encodedPhoto are kept.
                        if (bm != null) {
                            dataBytes = ActivityUtils.toByteArray(bm);
                            encodedPhoto = ActivityUtils.encodeImage(dataBytes, 640, 640);
                            profileImage.setImageBitmap(bm);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Failed to fetch image", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Reads the MediaStore DATA column, the file path behind a media URI. It falls back to the
     * URI's own path when the query returns no cursor, and a null URI gives null.
     */
    public String getPathFromUri(Uri uri) {
        String res = null;
        if (uri != null) {
            String[] data = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(uri, data, null, null, null);
            if (cursor != null) {
                int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                res = cursor.getString(idx);
            } else {
                res = uri.getPath();
            }
        }
        return res;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * This method sets the camera preview size to the supported size closest to a square
     */
    private void configurePreviewSize() {
        // Keeps the current preview size unless a supported size is nearer to square and wider
        // than half the current width. With a current size of 640 by 480 (ratio 1.33), 480 by 480
        // is taken, since its ratio is 1 and its width is above 320. 176 by 144 is skipped because
        // 176 is not above 320.
        if(camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                List<Camera.Size> availablePreviewSizes = parameters.getSupportedPreviewSizes();
                Camera.Size currentPreviewSize = parameters.getPreviewSize();

                Camera.Size bestPreviewSize = currentPreviewSize;
                float currentPreviewRatio = (float) currentPreviewSize.width / currentPreviewSize.height;
                float bestPreviewRatio = currentPreviewRatio;

                for (Camera.Size s : availablePreviewSizes) {
                    float currentRatio = (float) s.width / s.height;
                    if (Math.abs(currentRatio - 1) < Math.abs(bestPreviewRatio - 1)) {
                        if (s.width > currentPreviewSize.width / 2) {
                            bestPreviewSize = s;
                            bestPreviewRatio = currentRatio;
                        }
                    }
                }

                parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Every view gets a height of two thirds of the avatar size, so 150 gives 100. Views that are
     * TextViews, which include the buttons and the EditText, also get the bold typeface at text
     * size 24.
     */
    private void styleViews(View[] views) {
        for(int index = 0; index < views.length; index++) {
            if(views[index] instanceof TextView) {
                ((TextView) views[index]).setTypeface(YoApplication.getInstance().getBoldTypeface());
                ((TextView) views[index]).setTextSize(24);
            }
            int avatarSize = YoApplication.getInstance().getAvatarSize();
            ViewGroup.LayoutParams layoutParams = views[index].getLayoutParams();
            int buttonSize = avatarSize*2/3;
            layoutParams.height = buttonSize;
            views[index].setLayoutParams(layoutParams);
        }
    }

    /**
     * Makes each image view a square with sides of two thirds of the avatar size.
     */
    private void sizeImageViews(ImageView[] imageViews) {
        for(int index = 0; index < imageViews.length; index++) {
            int avatarSize = YoApplication.getInstance().getAvatarSize();
            ViewGroup.LayoutParams layoutParams = imageViews[index].getLayoutParams();
            int buttonSize = avatarSize*2/3;
            layoutParams.width = buttonSize;
            layoutParams.height = buttonSize;
            imageViews[index].setLayoutParams(layoutParams);
        }
    }

    /**
     * The header is taken as two and a half avatar sizes, so an avatar size of 100 gives 250.
     */
    private int computeHeaderHeight() {
        return (int)(YoApplication.getInstance().getAvatarSize()*2.5);
    }

    /**
     * Shows the URL in profileImage with memory caching on and disk caching only when forceReload
     * is set. The edit-profile drawable stands in while loading, for an empty URI and on failure.
     * The displayer below sets the bitmap as it is, and the listener logs failures.
     */
    final void loadProfileImage(String profilePhotoURL, boolean forceReload) {
        DisplayImageOptions profileImageOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(forceReload)
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.new_action_profile_edit_large)
                .showImageForEmptyUri(R.drawable.new_action_profile_edit_large)
                .showImageOnFail(R.drawable.new_action_profile_edit_large)
                .displayer(new ProfileImageDisplayer(this))
                .build();

        ImageLoader.getInstance().displayImage(profilePhotoURL, profileImage, profileImageOptions, new ProfileImageLoadingListener(this));
    }

    /** Shows the loaded photo as it is. */
    static class ProfileImageDisplayer implements BitmapDisplayer {
        ProfileImageDisplayer(EditProfileActivity activity) {
        }

        @Override
        public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
            imageAware.setImageBitmap(bitmap);
        }
    }

    /** A photo that does not load leaves the placeholder; that is only logged. */
    static class ProfileImageLoadingListener extends SimpleImageLoadingListener {
        ProfileImageLoadingListener(EditProfileActivity activity) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            Logger.log("EditProfile", "photo not loaded: " + imageUri);
        }
    }
}
