/*
 * Collects a phone number with a country calling code and asks the server, through
 * ParseManager.sendVerificationCode, to send a verification code. The country table is read from a
 * raw resource into three parallel lists, which the country picker indexes. Choosing a country
 * writes "+" plus its calling code into the code row. Go builds the full number and saves it and
 * the code locally. An "ok" reply opens FindFriendsActivity with both values, any other reply
 * shows a toast, and an error is only printed.
 */
package com.jalvero.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvero.R;
import com.jalvero.Utils;
import com.jalvero.YoApplication;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.yo.managers.ParseManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class VerifyUserActivity extends BaseActivity {
	private Button cancel;
	private Button go;
	private EditText phoneNumber;
	private View countryCodeView;
	private TextView countryCodeText;

	/**
	 * The three lists are parallel: index i in each holds a field from the same line of the
	 * countries resource.
	 */
	private ArrayList<String> countryCodes;
	private ArrayList<String> countryPhoneCodes;
	private ArrayList<String> countryNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_user);
		initCountries();
		initViews();
	}

	private void initViews() {
		Typeface font = YoApplication.getInstance().getAppFont();
		int rowHeight = YoApplication.getInstance().getRowHeight();

		TextView info = (TextView) findViewById(R.id.info);
		info.setTypeface(font);

		cancel = (Button) findViewById(R.id.find_friends_cancel_button);
		cancel.setTypeface(font);
		cancel.setHeight(rowHeight);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The slide animations play after finish so the screen leaves towards the right.
				finish();
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);

			}
		});
		go = (Button) findViewById(R.id.find_friends_go_button);
		go.setTypeface(font);
		go.setHeight(rowHeight);
		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// substring(1) drops the leading "+" that the picker writes, so "+44" becomes
				// "44".
				final String countryCode = countryCodeText.getText().toString()
						.substring(1);
				// Example: code "44" and typed "7700900" give "+447700900"; the digits are not
				// checked here, and the server reply decides validity.
				final String number = "+" + countryCode
						+ phoneNumber.getText().toString();
				// Both values are saved before the request, so they are stored even when it fails.
				YoApplication.getInstance().saveLocalString("number", number);
				YoApplication.getInstance().saveLocalString("countryCode", countryCode);
				ParseManager.getInstance().sendVerificationCode(
						number, countryCode,
						new FunctionCallback<String>() {
							@Override
							public void done(String result,
									ParseException e) {
								if (e == null) {
									// The reply is lower-cased first, so "OK" and "ok" both count
									// as success.
									if (result.toLowerCase().equals(
											"ok")) {
										// Move forward to the next step!
										Intent intent = new Intent(
												VerifyUserActivity.this,
												FindFriendsActivity.class);
										// FindFriendsActivity gets the showDialog flag along with
										// the same number and code that were sent.
										intent.putExtra("showDialog",
												true);
										intent.putExtra("number",
												number);
										intent.putExtra(
												"countryCode",
												countryCode);
										Utils.launchActivity(
												VerifyUserActivity.this,
												intent);
									} else {
										Toast.makeText(
												VerifyUserActivity.this,
												"Please enter a valid phone number",
												Toast.LENGTH_SHORT)
												.show();
									}
								} else {
									// An error is only printed; the user sees no message and stays
									// on this screen.
									e.printStackTrace();
								}
							}
						});
			}
		});

		phoneNumber = (EditText) findViewById(R.id.phone_number);
		phoneNumber.setTypeface(font);
		countryCodeView = findViewById(R.id.country_code);
		countryCodeText = ((TextView) countryCodeView
				.findViewById(R.id.country_code_text));
		countryCodeText.setTypeface(font);
		countryCodeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Names keep file order, so the picked index also selects the matching entry in
				// countryPhoneCodes.
				String[] optionsArray = countryNames
						.toArray(new String[countryNames.size()]);
				Dialog d = new AlertDialog.Builder(VerifyUserActivity.this)
						.setItems(optionsArray,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										// Writes "+" plus the calling code at the same index, for
										// example which 2 gives "+" followed by the third line's
										// code.
										countryCodeText.setText("+"
												+ countryPhoneCodes.get(which));

									}
								}).create();
				d.show();
			}
		});
	}

	/**
	 * Reads the raw countries resource one line at a time, splitting each on commas into code,
	 * calling code and name. A line with fewer than three fields throws; the catch then stops the
	 * loop and keeps the rows read so far. A name that contains a comma is cut at that comma.
	 */
	public void initCountries() {
		countryCodes = new ArrayList<String>();
		countryPhoneCodes = new ArrayList<String>();
		countryNames = new ArrayList<String>();
		InputStream inputStream = getResources().openRawResource(
				R.raw.countries);

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		try {
			String line;
			String[] values;
			while ((line = reader.readLine()) != null) {
				values = line.split(",");
				countryCodes.add(values[0]);
				countryPhoneCodes.add(values[1]);
				countryNames.add(values[2]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the resource stream whether reading finished or threw.
			try {
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
