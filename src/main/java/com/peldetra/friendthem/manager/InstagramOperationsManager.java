/*
 * Wraps Instagram calls and reports friending actions to the app's backend. follow runs on a new
 * thread: it either records a save-for-later entry, or follows the user and records a pending or
 * confirmed status, then posts a FriendingEvent to the fragment through the main handler.
 * ProfileImageTask fetches the user's own profile picture and passes it to the overridable
 * onProfileImageUrlRetrieved hook. isFollowing and both getFollowers methods return RxJava
 * Observables that do their network work on the io scheduler when subscribed.
 */
package com.peldetra.friendthem.manager;

import android.preference.PreferenceManager;
import android.util.Log;

import com.getinch.retrogram.Instagram;
import com.getinch.retrogram.endpoints.RelationshipsEndpoint;
import com.getinch.retrogram.model.FollowedBy;
import com.getinch.retrogram.model.Relationship;
import com.getinch.retrogram.model.RelationshipAction;
import com.getinch.retrogram.model.User;
import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.google.api.client.util.Lists;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.async.AbstractTaskCallback;
import com.peldetra.friendthem.async.AsyncTask;
import com.peldetra.friendthem.database.entity.MutualFriend;
import com.peldetra.friendthem.event.FriendingEvent;
import com.peldetra.friendthem.fragment.friend.pager.FriendFragment;
import com.peldetra.friendthem.rest.BasicManager;
import com.peldetra.friendthem.rest.entities.HistoryRequest;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.TempConstants;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class InstagramOperationsManager extends BasicManager {
	/**
	 * The request runs on a new thread. onFriendingEvent follows on the main thread once the
	 * request has finished or failed.
	 */
	public void follow(final FriendFragment caller, final String userId, final boolean later) {

        Runnable r = new Runnable() {
            @Override
            public void run() {
				try {
					if(later){
                        // Saving for later only posts a history entry with status "SAVE_LATER"; no
                        // Instagram call is made.
                        HistoryRequest friendRequest = new HistoryRequest();
                        friendRequest.social.status = "SAVE_LATER";
                        friendRequest.social.uid = userId;
                        friendRequest.social.provider = "instagram";
                        executePostJson("http://api.sample-host.example/1/me/history", friendRequest);
					}else {
						Relationship relationship = BaseApplication.instagram.getRelationshipsEndpoint().setRelationship(userId, RelationshipAction.follow);

                        HistoryRequest friendRequest = new HistoryRequest();
                        // A private target user leaves the follow awaiting approval, so the entry
                        // is recorded as pending; otherwise it is confirmed.
                        friendRequest.social.status = relationship.isTargetUserPrivate() ? TempConstants.getPendingStatus() : TempConstants.getConfirmedStatus();
                        friendRequest.social.uid = userId;
                        friendRequest.social.provider = "instagram";
                        executePostJson("http://api.sample-host.example/1/me/history", friendRequest);

					}
                }catch (Exception ex){
                    // A failure is only logged; the event below is still posted.
                    PrintLog.printIgnoreBuildType(InstagramOperationsManager.class.getSimpleName(), ex);
                }
                // Posted whether or not the request succeeded. The isAdded check skips a fragment
                // that is no longer attached.
                BaseApplication.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (caller.isAdded()) {
                            caller.onFriendingEvent(new FriendingEvent(later, 2));
                        }
                    }
                });
            }
        };
        Thread t = new Thread(r);
        t.start();
	}

	/**
	 * The constructor is private, so instances come only from getProfileImageUrl. Only a success
	 * callback is set, so failures never reach onProfileImageUrlRetrieved.
	 */
	public final class ProfileImageTask extends AsyncTask<String>{
		private ProfileImageTask() {
			setCallback(new AbstractTaskCallback<String>() {
				@Override
				public void onSuccess(String result) {
					onProfileImageUrlRetrieved(result);
				}
			});
		}
		@Override
		public String call() throws Exception {
            return BaseApplication.instagram.getUsersEndpoint().getSelf().getProfilePicture();
		}
	}

	public final void getProfileImageUrl() {
		new ProfileImageTask().execute();
	}

	/**
	 * Does nothing here; a subclass overrides it to receive the picture URL.
	 */
	public void onProfileImageUrlRetrieved(String result) {
	}

    /**
     * Writing null to a SharedPreferences editor removes the key; commit writes it synchronously.
     */
    public static void clearConnection(){
        PreferenceManager.getDefaultSharedPreferences(BaseApplication.instance)
                .edit()
                .putString("InstagramToken", null)
                .commit();
    }

	/**
	 * With no Instagram client or a null id, this emits false at once without using the io
	 * scheduler. Otherwise it emits true only when the relationship's incoming status is
	 * followed_by.
	 */
	public static Observable<Boolean> isFollowing(final String id) {
        if (BaseApplication.instagram == null || id == null)
			return Observable.from(false);
		return Observable.create(new Observable.OnSubscribeFunc<Boolean>() {
			@Override
			public Subscription onSubscribe(Observer<? super Boolean> observer) {

				try {
					observer.onNext(BaseApplication.instagram.getRelationshipsEndpoint()
							.getRelationship(id)
							.getIncomingStatus() == Relationship.IncomingStatus.followed_by);

					observer.onCompleted();
				}catch (final Exception error) {
					observer.onError(error);
				}
                // An empty subscription is returned, so unsubscribing cannot interrupt a request
                // that is already running.
                return Subscriptions.empty();
            }
        }).subscribeOn(Schedulers.io());
    }

    public static Observable<List<MutualFriend>> getFollowers(final String id, final String friendToken) {
        return Observable.create(new Observable.OnSubscribeFunc<List<MutualFriend>>() {
            @Override
            public Subscription onSubscribe(Observer<? super List<MutualFriend>> observer) {
                final List<MutualFriend> result = Lists.newArrayList();
                try {
                    // A separate client is built from friendToken, so the followers are read with
                    // that token rather than the app-wide client.
                    Instagram instagram = new Instagram(friendToken);
                    RelationshipsEndpoint relationshipsEndpoint = instagram.getRelationshipsEndpoint();

                    FollowedBy followers = relationshipsEndpoint.getFollowedBy(id);
                    List<User> users = followers.getUsers();

                    Log.e(InstagramOperationsManager.class.getSimpleName(), "followers count is " + users.size());

                    for (User user : users) {
                        // Users without a full name are skipped, so the emitted list can be
                        // shorter than the logged count.
                        if (!Strings.isNullOrEmpty(user.getFullName())) {
                            MutualFriend t = new MutualFriend();
                            t.setFullName(user.getFullName());
                            t.setPhotoURL(user.getProfilePicture());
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
     * Same as the token-based overload but uses the app-wide client; if that client is null, the
     * resulting exception is caught and reported through onError.
     */
    public static Observable<List<MutualFriend>> getFollowers(final String id) {
        return Observable.create(new Observable.OnSubscribeFunc<List<MutualFriend>>() {
            @Override
            public Subscription onSubscribe(Observer<? super List<MutualFriend>> observer) {
                final List<MutualFriend> result = Lists.newArrayList();
                try {
                    Instagram instagram = BaseApplication.instagram;
                    RelationshipsEndpoint relationshipsEndpoint = instagram.getRelationshipsEndpoint();

                    FollowedBy followers = relationshipsEndpoint.getFollowedBy(id);
                    List<User> users = followers.getUsers();

                    Log.e(InstagramOperationsManager.class.getSimpleName(), "followers count is " + users.size());

                    for (User user : users) {
                        if (!Strings.isNullOrEmpty(user.getFullName())) {
                            MutualFriend t = new MutualFriend();
                            t.setFullName(user.getFullName());
                            t.setPhotoURL(user.getProfilePicture());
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
}
