package com.peldetra.friendthem.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment;
import com.peldetra.friendthem.util.PrintLog;

/**
 * Offers to send the friend a message asking them to log in with the given network, so that the
 * two can be friended there. The message goes out through any app that sends text (mail, SMS,
 * chat), addressed to the friend's shared email when there is one. The layout is set in the
 * constructor, so callers may adjust the window before show().
 */
public class AskToLoginDialog extends Dialog
{
	private final Activity activity;

	private final ProfileTable friend;

	private final String socialName;

	private final String myFullName;

	public AskToLoginDialog(Activity activity, ProfileTable friend, BasePagerFragment.SocialType socialType, String myFullName)
	{
		super(activity);
		this.activity = activity;
		this.friend = friend;
		this.socialName = BasePagerFragment.SocialType.nameSocial(socialType);
		this.myFullName = myFullName;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.social_ask_dialog);
		setCanceledOnTouchOutside(true);

		TextView textInfo = (TextView) findViewById(R.id.info);
		textInfo.setText(activity.getString(R.string.ask_to_login_info, friend.getFirstName(), socialName));

		Button sendButton = (Button) findViewById(R.id.button);
		sendButton.setText(R.string.ask_to_login_send);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendAskToLogin();
				dismiss();
			}
		});
	}

	/**
	 * For example: "Hi Ann, Bob would like to connect with you on Twitter through FriendThem.
	 * Please log in with Twitter in the app: ...".
	 */
	private void sendAskToLogin()
	{
		String sender = TextUtils.isEmpty(myFullName) ? activity.getString(R.string.ask_to_login_someone) : myFullName;
		String message = activity.getString(R.string.ask_to_login_message, friend.getFirstName(), sender, socialName,
			activity.getString(R.string.my_app_url));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.ask_to_login_subject, socialName));
		intent.putExtra(Intent.EXTRA_TEXT, message);
		if (!TextUtils.isEmpty(friend.getEmailHandle()))
		{
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{friend.getEmailHandle()});
		}
		try
		{
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.ask_to_login_send)));
		} catch (ActivityNotFoundException e)
		{
			PrintLog.printIgnoreBuildType(AskToLoginDialog.class.getSimpleName(), e);
			BaseApplication.showToast(activity.getString(R.string.error_sharing));
		}
	}
}
