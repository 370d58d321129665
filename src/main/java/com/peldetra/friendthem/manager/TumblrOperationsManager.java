package com.peldetra.friendthem.manager;

import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.util.Lists;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.database.entity.MutualFriend;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.fragment.friend.pager.FriendFragment;
import com.peldetra.friendthem.rest.BasicManager;
import com.peldetra.friendthem.rest.entities.AuthenticationTable;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.peldetra.friendthem.util.TempConstants;
import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.types.User;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * Tumblr counterpart of InstagramOperationsManager, working through the Jumblr client.
 */
public class TumblrOperationsManager extends BasicManager {

	/**
	 * Follows the friend's blog now, or only saves the friend for later, and records either in the
	 * history; onFriendingEvent (network 4) follows on the main thread (BasicManager.followAndRecord).
	 */
	public void follow(final FriendFragment caller, final String tumblrId, final boolean later) {
		followAndRecord(caller, tumblrId, "tumblr", 4, later, new Callable<String>() {
			@Override
			public String call() throws Exception {
				BaseApplication.jumblrClient.follow(tumblrId);
				return TempConstants.getConfirmedStatus();
			}
		});
	}

	/**
	 * Forgets the stored Tumblr token and the client built from it.
	 */
	public static void clearConnection() {
		SharedPreferencesHelper.clearSocialToken(BaseApplication.instance, "tumblr");
		BaseApplication.jumblrClient = null;
	}

	/**
	 * Emits the followers of the blog once, read with the app's own Tumblr client, and completes.
	 * Followers without a name are skipped; the photo is the blog's avatar. Failures, a missing
	 * client included, go to onError. Works on the io scheduler.
	 */
	public static Observable<List<MutualFriend>> getFollowers(final String tumblrId) {
		return Observable.create(new Observable.OnSubscribeFunc<List<MutualFriend>>() {
			@Override
			public Subscription onSubscribe(Observer<? super List<MutualFriend>> observer) {
				final List<MutualFriend> result = Lists.newArrayList();
				try {
					JumblrClient client = BaseApplication.jumblrClient;
					if (client == null) {
						throw new IllegalStateException("No Tumblr client");
					}
					List<User> users = client.blogFollowers(tumblrId);

					Log.e(TumblrOperationsManager.class.getSimpleName(), "followers count is " + users.size());

					for (User user : users) {
						if (!TextUtils.isEmpty(user.getName())) {
							MutualFriend t = new MutualFriend();
							t.setFullName(user.getName());
							t.setPhotoURL("https://api.tumblr.com/v2/blog/" + blogUrl(user.getName()) + "/avatar/64");
							result.add(t);
						}
					}

					observer.onNext(result);
					observer.onCompleted();
				} catch (final Exception error) {
					Log.e("Observable.create", "Observable.create ", error);
					observer.onError(error);
				}
				return Subscriptions.empty();
			}
		}).subscribeOn(Schedulers.io());
	}

	/**
	 * A client that acts with the friend's own Tumblr token, or null when the friend has none.
	 */
	public static JumblrClient getFriendJumblrClient(ProfileTable friend) {
		if (friend == null || friend.getAuthentications() == null) {
			return null;
		}
		for (AuthenticationTable auth : friend.getAuthentications()) {
			if (AuthenticationTable.TUMBLR_PROVIDER.equalsIgnoreCase(auth.provider)
					&& !TextUtils.isEmpty(auth.authToken) && !TextUtils.isEmpty(auth.authSecret)) {
				JumblrClient client = new JumblrClient("YOUR_TUMBLR_CONSUMER_KEY", "YOUR_TUMBLR_CONSUMER_SECRET");
				client.setToken(auth.authToken, auth.authSecret);
				return client;
			}
		}
		return null;
	}

	/**
	 * Same rule as Jumblr's own: a bare blog name gets the tumblr.com domain.
	 */
	private static String blogUrl(String blogName) {
		return blogName.contains(".") ? blogName : blogName + ".tumblr.com";
	}
}
