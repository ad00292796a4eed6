/*
 * Matches the device's phone contacts against registered users and lists the matches. getContacts
 * reads every phone number, reduces it to digits and adds the user's own country code when the
 * length matches a national number. It fills the shared contacts map and numbers list, and
 * findFriends then sends those numbers to ParseManager.findFriends. The callback builds the list
 * adapter from the returned user records and the number-to-name map. When the intent carries
 * showDialog, an SMS code dialog runs first, and the search starts only after
 * ParseManager.verifyCode succeeds.
 */
package com.jalvero.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvero.R;
import com.jalvero.YoApplication;
import com.jalvero.YoConstants;
import com.jalvero.YoUtils;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.yo.adapters.FriendsListAdapter;
import com.yo.managers.ParseManager;

import java.util.ArrayList;
import java.util.HashMap;

public class FindFriendsActivity extends BaseActivity {

	/** Extra keys of the v2 find-friends menu (FindFriendMenuActivity); this screen does not read them. */
	public static final String SHOW_FACEBOOK_BOTTOM_TEXT = "showFacebookBottomText";
	public static final String SHOW_COMPLETE_BOTTOM_TEXT = "showCompleteBottomText";

	/**
	 * Maps each normalized "+digits" number to the contact's display name. The adapter receives
	 * this map alongside the server's user records. A number listed under two contacts keeps only
	 * the last name read.
	 */
	private HashMap contacts = new HashMap();
	/**
	 * Holds the normalized numbers in cursor order. This list is what goes to the server, and a
	 * number that appears twice in the phone book appears twice here.
	 */
	private ArrayList numbers = new ArrayList();

	private ListView mListView;
	private FriendsListAdapter friendsAdapter;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_friends);

		TextView tapNameButton = (TextView) findViewById(R.id.tapNameButton);
		YoUtils.setUpYoRow(tapNameButton, false);

		mListView = (ListView) findViewById(R.id.usersList);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// With showDialog set, the friend search waits until the SMS code is verified; otherwise
		// it starts at once.
		if (getIntent().getBooleanExtra("showDialog", false))
			showConfirmDialog();
		else
			findFriends();
	}

	public void findFriends() {
		// The contacts are read first, so numbers and contacts are filled before the list is
		// handed to the server call.
		getContacts(getContentResolver());

		ParseManager.getInstance().findFriends(numbers, new FunctionCallback<ArrayList<HashMap<String, String>>>() {
			// On error the progress bar hides and the failure is shown.
			public void done(ArrayList<HashMap<String, String>> users, ParseException e) {
				// On success the returned user records are paired with the contacts map in a new
				// adapter, and the progress bar is hidden only once the list is set.
				if (e == null) {
					friendsAdapter = new FriendsListAdapter(users, contacts, FindFriendsActivity.this);
					mListView.setAdapter(friendsAdapter);
					progressBar.setVisibility(View.GONE);
				}
				else {
					e.printStackTrace();
					progressBar.setVisibility(View.GONE);
					Toast.makeText(FindFriendsActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	public void getContacts(ContentResolver cr) {
		Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		// The user's own number and country code are reduced to digits. For example, "+1 (555)
		// 123-4567" becomes "15551234567" and "+1" becomes "1".
		String myPhoneNumber = YoApplication.getInstance().getLocalString(YoConstants.KEY_NUMBER).replaceAll("[^0-9]", "");
		String myCountryCode = YoApplication.getInstance().getLocalString(YoConstants.KEY_COUNTRY_CODE).replaceAll("[^0-9]", "");
		// Gives the length of the user's national number without the country code; in the example
		// above, 11 − 1 = 10.
		int myNumberLength = myPhoneNumber.length() - myCountryCode.length();
		while (phones.moveToNext()) {
			// A failing row is logged and skipped, so the rest of the phone book is still read.
			try {
				String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^0-9]", "");
				if (number.length() > 0) {

					// local numbers without the country code get it prepended
					if (number.startsWith("0"))
						number = number.substring(1);
					// Worked case with country code "1" and national length 10: "0 555 987 6543"
					// becomes "05559876543", then "5559876543" (10 digits), then "+15559876543". A
					// contact stored as "1 555 987 6543" is 11 digits and becomes "+15559876543"
					// unchanged.
					number = "+" + ((number.length() == myNumberLength) ? myCountryCode : "") + number;

					contacts.put(number, name);
					numbers.add(number);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The cursor is closed once every row has been read.
		phones.close();
	}

	/**
	 * Builds the SMS code dialog, with a custom title, a code field, a hidden error text and three
	 * buttons. All of them are styled with the app font, and the buttons use the app row height.
	 */
	private void showConfirmDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		int height = YoApplication.getInstance().getRowHeight();
		final Typeface font = YoApplication.getInstance().getAppFont();

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		TextView title = (TextView) inflater.inflate(R.layout.dialog_title, null);
		title.setTypeface(font);
		title.setText(getString(R.string.enter_sms_code));
		dialogBuilder.setCustomTitle(title);

		View dialogContent = inflater.inflate(R.layout.verify_dialog_body, null);
		final EditText codeField = (EditText) dialogContent.findViewById(R.id.textView);
		final TextView errorView = (TextView) dialogContent.findViewById(R.id.error);
		errorView.setTypeface(font);
		codeField.setTypeface(font);
		Button resend = (Button) dialogContent.findViewById(R.id.dialog_resend_button);
		Button cancel = (Button) dialogContent.findViewById(R.id.dialog_cancel_button);
		Button ok = (Button) dialogContent.findViewById(R.id.dialog_invite_button);
		dialogBuilder.setView(dialogContent);
		final Dialog dialog = dialogBuilder.create();
		// Outside touches do not close the dialog, so the friend search can only start through a
		// successful ok.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		resend.setTypeface(font);
		resend.setHeight(height);
		resend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number and country code come from the extras of the intent that opened this
				// screen.
				String number = getIntent().getStringExtra("number");
				String countryCode = getIntent().getStringExtra("countryCode");
				// The resend result is ignored, and the dialog stays open for the new code.
				ParseManager.getInstance().sendVerificationCode(number, countryCode, new FunctionCallback<String>() {
					public void done(String dummy, ParseException e) {
					}
				});
			}
		});
		cancel.setTypeface(font);
		cancel.setHeight(height);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel leaves the whole screen, because no friend search has run yet.
				FindFriendsActivity.this.finish();
				dialog.dismiss();
			}
		});
		ok.setTypeface(font);
		ok.setHeight(height);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The entered text is sent as typed, and an empty field is sent too.
				ParseManager.getInstance().verifyCode(codeField.getText().toString(), new FunctionCallback<String>() {
					public void done(String dummy, ParseException e) {
						if (e == null) {
							// On success the search starts and the dialog closes; the list fills
							// later, when the search callback arrives.
							findFriends();
							dialog.dismiss();

						}
						else {
							// On a wrong code the field is cleared and the error text shows for
							// 1000 ms, after which a Handler hides it again.
							codeField.setText("");
							errorView.setVisibility(View.VISIBLE);
							new Handler().postDelayed(new Runnable() {
								public void run() {
									errorView.setVisibility(View.GONE);
								}
							}, 1000);
						}
					}
				});

			}
		});

	}
}
