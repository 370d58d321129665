/*
 * Builds a two-button prompt whose text names the site picked by the mode stored in the fragment
 * arguments. newInstance writes the mode, onCreate reads it back, and onCreateView wires the
 * buttons. On the Facebook path a login callback is registered before the login starts, the SDK's
 * result reaches it through onActivityResult, and onSuccess saves the permissions and token before
 * posting AuthEvent. On the LinkedIn path the work is handed to LinkedInOAuthDialog and this
 * dialog closes at once.
 */
package com.peldetra.friendthem.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.SocialSite;
import com.peldetra.friendthem.event.AuthEvent;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.model.SocialTokenData;
import com.peldetra.friendthem.util.DateUtils;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.peldetra.friendthem.util.TempConstants;

import java.util.Arrays;

/**
 * Asks the user to connect Facebook (mode 0) or LinkedIn (mode 3) so that profile info can be
 * imported from it. Facebook logs in from this dialog; LinkedIn opens LinkedInOAuthDialog. The
 * new token is stored like any other login, so the caller's next tap finds the site connected.
 */
public class LoginDialog extends DialogFragment
{
	private static final String MODE = "mode";

	private static final int MODE_FACEBOOK = 0;

	private static final int MODE_LINKEDIN = 3;

	private int mode;

	private CallbackManager callbackManager;

	public static LoginDialog newInstance(int mode)
	{
		LoginDialog dialog = new LoginDialog();
		Bundle args = new Bundle();
		args.putInt(MODE, mode);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Missing arguments fall back to Facebook, and since only the value 3 is tested anywhere
		// below, any mode other than 3 also behaves as Facebook.
		mode = getArguments() != null ? getArguments().getInt(MODE, MODE_FACEBOOK) : MODE_FACEBOOK;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (getDialog() != null)
		{
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		final View view = inflater.inflate(R.layout.ok_cancel_dialog_layout, container, false);

		// The same mode test picks the site name placed into the prompt, so the text and the
		// action taken always agree.
		String siteName = mode == MODE_LINKEDIN ? BasePagerFragment.SocialType.LinkedIn : BasePagerFragment.SocialType.Facebook;
		TextView textInfo = (TextView) view.findViewById(R.id.dialog_ok_cancel_details);
		textInfo.setText(getString(R.string.login_dialog_text, siteName));

		Button negativeButton = (Button) view.findViewById(R.id.bt_negative);
		negativeButton.setText(R.string.cancel);
		negativeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissAllowingStateLoss();
			}
		});

		Button positiveButton = (Button) view.findViewById(R.id.bt_positive);
		positiveButton.setText(R.string.connect_btn);
		positiveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mode == MODE_LINKEDIN)
				{
					// The LinkedIn dialog is shown through the same fragment manager before this
					// one is dismissed, so the user goes straight from one dialog to the next.
					new LinkedInOAuthDialog().show(getFragmentManager().beginTransaction(), TempConstants.getWebViewDialogTag());
					dismissAllowingStateLoss();
				} else
				{
					loginToFacebook();
				}
			}
		});
		return view;
	}

	/**
	 * The login result comes back to this fragment's onActivityResult; the dialog stays open until
	 * then.
	 */
	private void loginToFacebook()
	{
		// The SDK is initialised right here, before the CallbackManager is created and
		// LoginManager is used.
		FacebookSdk.sdkInitialize(BaseApplication.instance);
		// Each tap creates a fresh CallbackManager, and onActivityResult forwards only to the
		// latest one.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				// Stored the same way as BaseFaceBookLoginFragment stores a login.
				FaceBookHelper.savePermissions(loginResult.getAccessToken().getPermissions(), "permissions");
				FaceBookHelper.savePermissions(loginResult.getAccessToken().getDeclinedPermissions(), "declined_permissions");

				// Setting the current token lets later Facebook SDK calls in the app run as this
				// user.
				AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
				SocialTokenData socialTokenData = new SocialTokenData();
				// The expiry is kept as text in this pattern, which ends in a numeric zone offset.
				socialTokenData.setExpireAt(DateUtils.parseDateToString(loginResult.getAccessToken().getExpires(), "yyyy-MM-dd'T'HH:mm:ssZ"));
				// Long.valueOf needs the Facebook user id to be all digits.
				socialTokenData.setUserId(Long.valueOf(loginResult.getAccessToken().getUserId()));
				socialTokenData.setAuthToken(loginResult.getAccessToken().getToken());
				SharedPreferencesHelper.setSocialToken(BaseApplication.instance, "facebook", socialTokenData);

				// The event is posted only after the token is stored, so a handler that reads the
				// stored token finds it.
				BaseApplication.bus.post(new AuthEvent(SocialSite.Facebook, true));
				dismissAllowingStateLoss();
			}

			@Override
			public void onCancel()
			{
				Toast.makeText(BaseApplication.instance, "Login Canceled", Toast.LENGTH_LONG).show();
				dismissAllowingStateLoss();
			}

			@Override
			public void onError(FacebookException exception)
			{
				Toast.makeText(BaseApplication.instance, exception.getMessage(), Toast.LENGTH_LONG).show();
				dismissAllowingStateLoss();
			}
		});
		// Passing this fragment makes the SDK return the result to this fragment's
		// onActivityResult rather than the activity's.
		LoginManager.getInstance().logInWithReadPermissions(this,
			Arrays.asList(getResources().getStringArray(R.array.FACEBOOK_USER_READ_PERMISSIONS)));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The callback manager is null until a Facebook login has been started, so results
		// arriving before that are not forwarded.
		if (callbackManager != null)
		{
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
}
