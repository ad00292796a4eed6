/*
 * Password recovery screen: the user types a username and taps the recover text, which sends the
 * request and reports the result in that same text view. The recovering flag and the view's
 * clickable state guard against repeated taps, and the fade-out animation or the error timer
 * clears both again. An answer with a RecoveryMethod of zero or more leads, a second later, to a
 * dialog saying where the passcode went. Any other answer leads to a contact-us dialog that offers
 * to send an email.
 */
package com.jalvero.activities;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jalvero.R;
import com.jalvero.YoUtils;
import com.jalvero.api.ApiClient;
import com.jalvero.utils.ActivityUtils;
import com.jalvero.views.YoTextView;
import com.jalvero.views.YoableEditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class RecoverPassActivity extends BaseActivity {

    YoableEditText usernameField;
    YoTextView goBackButton;
    YoTextView recoverText;
    /**
     * True from the moment a request is sent until the status or error display resets it. While it
     * is true, a tap only shows the already-recovering message.
     */
    boolean recovering = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_pass);

        usernameField = (YoableEditText) findViewById(R.id.username);
        YoUtils.setUpYoRow(usernameField, false);
        ActivityUtils.setupInputField(usernameField);

        recoverText = (YoTextView) findViewById(R.id.tap_to_recover);
        recoverText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty username shows a prompt for one second before the tap text returns. A
                // tap during a request shows the already-recovering message for half a second,
                // after which recovering is set back to false.
                if (!recovering) {
                    if (!usernameField.getText().toString().equals("")) {
                        usernameField.clearFocus();
                        requestRecovery(usernameField.getText().toString());
                        recovering = true;
                    } else {
                        recoverText.setText(getString(R.string.please_enter_username));
                        recoverText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recoverText.setText(getString(R.string.tap_to_recover));
                                recovering = false;
                            }
                        }, 1000);
                    }
                } else {
                    recoverText.setText(getString(R.string.already_recovering));
                    recoverText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recoverText.setText(getString(R.string.tap_to_recover));
                            recovering = false;
                        }
                    }, 500);
                }
            }
        });
        YoUtils.setUpYoRow(recoverText, false);

        goBackButton = (YoTextView) findViewById(R.id.go_back);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        YoUtils.setUpYoRow(goBackButton, false);

        // On ACTION_DOWN the parent is told not to intercept, and the field handles the event
        // itself. On ACTION_UP, interception is allowed again. Every event is reported as
        // consumed, so apart from ACTION_DOWN the field's own touch handling is never called.
        usernameField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    v.onTouchEvent(event);
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
        });
    }

    /**
     * Blanks the text and makes it unclickable until the showStatus animation or showError
     * restores it.
     */
    final void requestRecovery(String username) {
        recoverText.setText("");
        recoverText.setClickable(false);

        ApiClient.getInstance().recoverPassword(username, new com.b.a.a.g() {
            @Override
            public void onSuccess(Object o, int statusCode) {
                int recoveryMethod = -1;
                final String message;
                // A 500 status that still reaches onSuccess is reported with the no-recovery-info
                // string. Any other status is read as a JSON body. If that body cannot be parsed
                // or lacks RecoveryMethod, the raw body is still shown and the method stays -1.
                if (statusCode != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    message = new String((byte[]) o);

                    JSONObject object = null;

                    try {
                        object = new JSONObject(message);

                        recoveryMethod = object.getInt("RecoveryMethod");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    message = getString(R.string.no_recovery_info);
                }

                showStatus(message);

                final int finalRecoveryMethod = recoveryMethod;

                // The dialog waits one second so the status text is seen first. A method of 0 or
                // more opens the passcode dialog; -1, which includes every 500 answer, opens the
                // contact-us dialog.
                if (finalRecoveryMethod >= 0) {
                    recoverText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPasscodeDialog(finalRecoveryMethod);
                        }
                    }, 1000);
                } else {
                    recoverText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showContactUsDialog();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onFailure(Object o, int statusCode) {
                // The response body is shown as the error text.
                showError(new String((byte[]) o));
            }
        });
    }

    /**
     * Shows the status and switches the row's style with setUpYoRow(..., true) when the text
     * contains "no info" in any case. It then fades the text out over two seconds. Only the end of
     * the fade restores the tap text, clears recovering and makes the view clickable again.
     */
    public void showStatus(String status) {
        recoverText.setText(status);

        if(status.toLowerCase().contains("no info")){
            YoUtils.setUpYoRow(recoverText, true);
        }

        Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        anim.setDuration(2000);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                recoverText.setText(getString(R.string.tap_to_recover));
                recovering = false;
                recoverText.setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        recoverText.startAnimation(anim);
    }

    public void showPasscodeDialog(int recoveryMethod) {
        String recoveryExplanation = "";
        String nonRecoveryExplanation = "";
        // RecoveryMethod 0 gives the emailed-passcode texts and 1 the texted-passcode texts; any
        // other value leaves both texts empty.
        switch (recoveryMethod) {
            case 0:
                recoveryExplanation = getString(R.string.email_sent_message);
                nonRecoveryExplanation = getString(R.string.didnt_get_email);
                break;
            case 1:
                recoveryExplanation = getString(R.string.text_sent_message);
                nonRecoveryExplanation = getString(R.string.didnt_get_text);
                break;
        }

        // OK dismisses the dialog and finishes the screen. The explanation button dismisses it and
        // offers the contact-us dialog instead.
        Dialog dialog = ActivityUtils.createDialog(recoveryExplanation, getString(R.string.recieve_passcode_shortly), nonRecoveryExplanation, getString(R.string.ok),
                this, new ActivityUtils.DialogButtonClickCallback() {
                    @Override
                    public void onClick(Dialog dialog, View button, int buttonNumber) {
                        //ok
                        dialog.dismiss();
                        finish();
                    }
                }, new ActivityUtils.DialogButtonClickCallback() {
                    @Override
                    public void onClick(Dialog dialog, View button, int buttonNumber) {
                        //explanation
                        dialog.dismiss();
                        showContactUsDialog();
                    }
                });
        dialog.show();
    }

    /**
     * The send button opens an email to support with a fixed subject and body, then closes the
     * dialog; cancel only closes it.
     */
    public void showContactUsDialog() {
        Dialog dialog = ActivityUtils.createDialog(getString(R.string.email_us), getString(R.string.please_send_us_email),
                getString(R.string.send_email), getString(R.string.cancel), RecoverPassActivity.this, new ActivityUtils.DialogButtonClickCallback() {
                    @Override
                    public void onClick(Dialog dialog, View button, int buttonNumber) {
                        ActivityUtils.sendEmail(RecoverPassActivity.this, "support@mail.example", "I forgot my passcode", "I forgot my passcode");
                        dialog.dismiss();
                    }
                }, new ActivityUtils.DialogButtonClickCallback() {
                    @Override
                    public void onClick(Dialog dialog, View button, int buttonNumber) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Shows the message on the ALIZARIN background for one second, then restores the normal color
     * and the tap text, clears recovering and makes the view clickable again. The progress bar is
     * hidden at once.
     */
    public void showError(String errorMessage) {
        recoverText.setText(errorMessage);
        recoverText.setBackgroundColor(getResources().getColor(R.color.ALIZARIN));
        new Handler().postDelayed(new Runnable() {
            public void run() {
                recoverText.setBackgroundColor(Color.parseColor("#434C50"));
                recoverText.setText(getString(R.string.tap_to_recover));
                recovering = false;
                recoverText.setClickable(true);
            }
        }, 1000);
        findViewById(R.id.recover_progress_bar).setVisibility(View.GONE);
    }
}
