/*
 * Loads the hiding spots of the contact passed in the fragment arguments, shows them in a list,
 * and lets the user add a named spot at the current location. visibilityRequest fetches the list,
 * merges it with the contact's profile into a Visibility, then calls setupInfo to wire the views
 * and reveal the layout. Adding (sendAddRequest) and removing (remove) each end, on success, with
 * another visibilityRequest, so every change rebuilds the screen from fresh server data. The
 * progressDialog field is shared: showDialog replaces it and every request's onFinish dismisses
 * whichever dialog it holds at that moment.
 */
package com.peldetra.friendthem.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.access.AuthUtils;
import com.peldetra.friendthem.adapter.HidingSpotsAdapter;
import com.peldetra.friendthem.dialog.AlertDialogBuilder;
import com.peldetra.friendthem.location.FZLocation;
import com.peldetra.friendthem.model.Visibility;
import com.peldetra.friendthem.network.Ut8StringEntity;
import com.peldetra.friendthem.rest.AsyncHttp;
import com.peldetra.friendthem.rest.entities.HidingSpotRequest;
import com.peldetra.friendthem.rest.entities.HidingSpotsResponse;
import com.peldetra.friendthem.rest.entities.Profile;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;

import org.apache.http.message.BasicHeader;

public final class HidingSpotsFragment extends Fragment {

	private View root;
	private Profile profile;
	private Visibility visibility;
	private ViewSwitcher viewSwitcher;
	private EditText nameEditText;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must hold a Serializable Profile under this key; if they do not, profile
		// is null and the response handler in visibilityRequest fails when it reads profile
		// fields.
		profile = (Profile) getArguments().getSerializable("FriendthemContact");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		root = inflater.inflate(R.layout.fragment_hiding_spots, container, false);
		// The layout stays hidden until setupInfo has a loaded Visibility and makes it visible, so
		// an empty screen is never shown.
		root.setVisibility(View.INVISIBLE);
		visibilityRequest();
		return root;

	}

	/**
	 * Runs after every successful load, not just the first, so listeners, fonts, animations and a
	 * new adapter are set again each time the list refreshes.
	 */
	private void setupInfo() {

		viewSwitcher = (ViewSwitcher) root.findViewById(R.id.viewSwitcher);

		TextView textAddNewButton = (TextView) root.findViewById(R.id.textAddNew);
		textAddNewButton.setTypeface(BaseApplication.fontRegular);

		TextView textDoAddButton = (TextView) root.findViewById(R.id.textDoAdd);

		TextView titleAddTextView = (TextView) root.findViewById(R.id.addTitleTextView);
		titleAddTextView.setTypeface(BaseApplication.fontRegular, Typeface.BOLD);

		TextView titleHidingSpots = (TextView) root.findViewById(R.id.textView1);
		titleHidingSpots.setTypeface(BaseApplication.fontRegular, Typeface.BOLD);

		TextView titleAdd = (TextView) root.findViewById(R.id.textView2);
		titleAdd.setTypeface(BaseApplication.fontRegular, Typeface.BOLD);

		// Left animations serve the move to the add form; the click handler swaps in right
		// animations for the way back, and addHidingSpot restores left ones afterwards.
		viewSwitcher.setInAnimation(getActivity(), R.anim.left_in);
		viewSwitcher.setOutAnimation(getActivity(), R.anim.left_out);

		nameEditText = (EditText) root.findViewById(R.id.nameEditText);
		nameEditText.setTypeface(BaseApplication.fontRegular);

		nameEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Covers both the soft keyboard's Done action and a hardware Enter key; event is
				// null for plain IME actions, hence the null check before reading it.
				if (actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					addHidingSpot();
					handled = true;
				}
				return handled;
			}
		});

		textAddNewButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				viewSwitcher.showNext();
				viewSwitcher.setInAnimation(getActivity(), R.anim.right_in);
				viewSwitcher.setOutAnimation(getActivity(), R.anim.right_out);
				nameEditText.setText("");
			}
		});

		textDoAddButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				addHidingSpot();
			}
		});

		ListView listView = (ListView) root.findViewById(R.id.listView1);
		// visibility is only assigned in visibilityRequest's success handler, which is the only
		// caller here, so it is set by this point.
		HidingSpotsAdapter hidingSpotsAdapter = new HidingSpotsAdapter(this, visibility.hidingSpots);
		listView.setAdapter(hidingSpotsAdapter);

		root.setVisibility(View.VISIBLE);

	}

	/**
	 * Hides the keyboard first. An empty name shows a toast and leaves the form open; otherwise
	 * the request is sent and the switcher flips back after 170 ms. The name is not captured here:
	 * sendAddRequest reads the field later, once a location arrives, which still works because
	 * nothing clears the field on the way back.
	 */
	public void addHidingSpot() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);

		if (Strings.isNullOrEmpty(nameEditText.getText().toString())) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.please_fill), Toast.LENGTH_SHORT).show();
		} else {
			sendAddRequest();
			viewSwitcher.postDelayed(new Runnable() {
				@Override
				public void run() {
					viewSwitcher.showPrevious();
					viewSwitcher.setInAnimation(getActivity(), R.anim.left_in);
					viewSwitcher.setOutAnimation(getActivity(), R.anim.left_out);
				}
			}, 170);
		}
	}

	/**
	 * Deletes the spot whose id is appended to the path, with no body, then reloads the list on
	 * success so the deleted row disappears.
	 */
	public void remove(String hs_id) {

		AsyncHttpClient client = AsyncHttp.getDefaultClient(false);
		String url = AuthUtils.getAuthorizedUrl("https://dev.example/1/hiding_spots/" + hs_id);
		PrintLog.v("delete + " + url, "-> just delete, without params");

		client.delete(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] response) {
				// The response can arrive after the fragment is detached, when getActivity would
				// be null, so the reload and any dialog are skipped then.
				if (isAdded()) {
					visibilityRequest();
				}
				PrintLog.v("response", response);
			}

			@Override
			public void onFailure(
				int statusCode,
				org.apache.http.Header[] headers,
				byte[] errorResponse,
				Throwable e) {
				if (isAdded()) {
					AlertDialogBuilder.showDialogWithButton(getActivity(),
														getActivity().getString(R.string.connection_problem),
														Utils.nullToEmpty(e.getMessage()),
														getActivity().getString(R.string.ok),
														null);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// onStart created a dialog via showDialog; this closes it whether the call
				// succeeded or failed.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onStart() {
				super.onStart();
				showDialog();
			}
		});

	}

	private void sendAddRequest() {

		// The dialog is shown before the location lookup because the POST handler below has no
		// onStart; its onFinish is what closes this dialog.
		showDialog();

		new FZLocation().getLocation(getActivity(), new FZLocation.LocationResult() {
			@Override
			public void gotLocation(Location location) {
				// Fall back to 0,0 when no location is available
				if (location == null) {
					location = new Location("dummyprovider");
					location.setLatitude(0.0d);
					location.setLongitude(0.0d);
				}
				if (isAdded()) {
					final Location finalLocation = location;
					// The name is read and the request built through runOnUiThread, so the
					// EditText is touched on the UI thread even if the location callback arrives
					// elsewhere.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String name = nameEditText.getText().toString();

							AsyncHttpClient client = AsyncHttp.getDefaultClient(false);

							HidingSpotRequest request = new HidingSpotRequest();
							request.hiding_spot.name = name;
							// Coordinates go into the list as latitude, then longitude; with no
							// fix both are 0.0.
							request.hiding_spot.location.add(finalLocation.getLatitude());
							request.hiding_spot.location.add(finalLocation.getLongitude());

							try {
								String json = new ObjectMapper().writeValueAsString(request);
								Ut8StringEntity entity = new Ut8StringEntity(json);
								entity.setContentType(new BasicHeader("Content-Type", "application/json"));
								String url = AuthUtils.getAuthorizedUrl("https://dev.example/1/hiding_spots");

								PrintLog.v("post + " + url, entity.toString());
								// The null first argument means no Context is attached to the
								// request.
								client.post(null, url, entity, "application/json", new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] response) {
										if (isAdded()) {
											visibilityRequest();
										}
										PrintLog.v("response", response);
									}

									@Override
									public void onFailure(
										int statusCode,
										org.apache.http.Header[] headers,
										byte[] errorResponse,
										Throwable e) {

										if (isAdded()) {
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// Yes runs sendAddRequest again from scratch: a new
													// progress dialog, a new location lookup and a fresh
													// read of the name field. No just closes the alert.
													AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
													builder.setTitle(getString(R.string.connection_error))
														.setMessage(getString(R.string.check_connection_try_again))
														.setIcon(android.R.drawable.ic_dialog_alert)
														.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int whichButton) {
																dialog.dismiss();
																sendAddRequest();
															}
														})
														.setNegativeButton("No", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																dialog.dismiss();
															}
														})
														.show();
												}
											});
										}

									}

									@Override
									public void onFinish() {
										super.onFinish();
										if (progressDialog != null) {
											progressDialog.dismiss();
										}
									}
								});
							} catch (Exception ex) {
								// Serialization or entity errors are only logged; no request is
								// sent and the user sees no message.
								Log.e(HidingSpotsFragment.class.getSimpleName(), ex.getMessage());
							}
						}
					});
				}
			}
		});
	}

	/**
	 * GETs the spot list with the token parameters; success builds a new Visibility and, while
	 * attached, rebuilds the screen through setupInfo. Failure offers a dialog whose button simply
	 * calls this method again.
	 */
	protected void visibilityRequest() {

		AsyncHttpClient client = AsyncHttp.getDefaultClient(false);
		RequestParams params = AsyncHttp.getTokenParams();

		PrintLog.v("get + https://dev.example/1/hiding_spots", params.toString());

		client.get("https://dev.example/1/hiding_spots", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] response) {
				try {
					PrintLog.v("response", response);

					ObjectMapper objectMapper = new ObjectMapper();
					// new String(response) decodes the body with the platform default charset
					// before Jackson parses it.
					HidingSpotsResponse hsr = objectMapper.readValue(new String(response), HidingSpotsResponse.class);

					visibility = new Visibility();
					visibility.accountID = profile.id_;
					// Joins the names with one space, e.g. "Ana" and "Ruiz" give "Ana Ruiz".
					visibility.name = profile.first_name + " " + profile.last_name;
					visibility.photo = profile.pictureUrl;
					visibility.home = profile.home;
					visibility.education = profile.education;
					visibility.work = profile.work;
					visibility.hidingSpots = hsr.response;

					if (isAdded()) {
						setupInfo();
					}
				} catch (IOException e) {
					// A parse failure is only logged; on the first load the layout stays invisible
					// because setupInfo never runs.
					Log.e(getClass().getCanonicalName(), e.getMessage());
				}
			}

			@Override
			public void onFailure(
				int statusCode,
				org.apache.http.Header[] headers,
				byte[] errorResponse,
				Throwable e) {
				if (isAdded()) {
					AlertDialogBuilder.showNotCompletedRequestDialog(getActivity(), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							visibilityRequest();
						}
					});
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onStart() {
				super.onStart();
				showDialog();
			}
		});

	}

	/**
	 * Each call makes a new dialog and overwrites the field. It cannot be cancelled by the user,
	 * so it stays until some request's onFinish dismisses it.
	 */
	private void showDialog() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(R.string.loading_with_dots));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
}
