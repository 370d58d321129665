/*
 * Lists one contact's followers or mutual friends for a single social network, picked by an
 * integer mode in the arguments: 0 Facebook, 1 Twitter, 2 Instagram, 4 Tumblr. onCreateView either
 * reuses friends already held on the static AddFriendFragment.socialNetwork or, when the list it
 * checks there is empty, fetches them through that network's manager. The Twitter, Instagram and
 * Tumblr paths also append what they fetch to that shared list. Each path writes a count such as
 * "5 followers" into the parent SocialDetailsFragment's title. The progress timer is shown and
 * closed around loads, and isNeedShowTimer defers showing it until onResume when there is no view
 * yet.
 */
package com.peldetra.friendthem.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.gson.internal.LinkedTreeMap;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.adapter.FollowersAdapter;
import com.peldetra.friendthem.adapter.TwitterFollowersAdapter;
import com.peldetra.friendthem.database.entity.MutualFriend;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.event.ActionBarBackEvent;
import com.peldetra.friendthem.fragment.pager.AddFriendFragment;
import com.peldetra.friendthem.fragment.pager.SocialDetailsFragment;
import com.peldetra.friendthem.interfaces.DialogCallBack;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.manager.InstagramOperationsManager;
import com.peldetra.friendthem.manager.TumblrOperationsManager;
import com.peldetra.friendthem.manager.TwitterManager;
import com.peldetra.friendthem.rest.FacebookFriend;
import com.peldetra.friendthem.rx.AbstractObserver;
import com.peldetra.friendthem.widget.ProgressTimer;
import com.squareup.otto.Subscribe;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;

public class FollowersFragment extends Fragment implements DialogCallBack{

	/**
	 * Parent fragment, cast in onCreateView; updateTitle writes into it, so this fragment must be
	 * a child of a SocialDetailsFragment or the cast fails.
	 */
	protected SocialDetailsFragment basePagerFragment;
	/**
	 * Set when showProgressTimer could not show the timer (no view yet, or an exception); only
	 * onFinishDataLoading clears it, so onResume keeps retrying until then.
	 */
	private boolean isNeedShowTimer=false;
	/**
	 * onCreateView reads the contact and mode back under these same two keys. Modes other than 0,
	 * 1, 2 and 4 leave the list empty and the title untouched.
	 */
	public static FollowersFragment newInstance(ProfileTable contact,int mode){
		FollowersFragment fragment = new FollowersFragment();
		Bundle args = new Bundle();
		args.putSerializable(ProfileTable.class.getName(),contact);
		args.putInt("followers.mode",mode);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Subscribe
	public void onBackEvent(ActionBarBackEvent backEvent){
		getFragmentManager().popBackStack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View root=inflater.inflate(R.layout.fragment_base_followers, container,false);
		final ProfileTable contact=ProfileTable.class.cast(getArguments().getSerializable(ProfileTable.class.getName()));
		final ListView listView=ListView.class.cast(root.findViewById(R.id.listView));
		listView.setDividerHeight(0);
		basePagerFragment=SocialDetailsFragment.class.cast(getParentFragment());
		switch(getArguments().getInt("followers.mode")){
			// Facebook
			case 0:{
				// Fetches only when the cached mutual-friend list is empty. When socialNetwork is
				// null the else branch just logs an error.
				if(AddFriendFragment.socialNetwork!=null && AddFriendFragment.socialNetwork.getMutualFriend().size()==0){
					ProgressTimer.showProgressTimer(getActivity());
					FaceBookHelper.getMutualFriends(contact.getFacebookID(),new FaceBookHelper.FriendsFaceBookCallBack(){

						@Override
						public void onObtainFriends(List<FacebookFriend> friends) {
							// The title counts every friend returned, before their details arrive.
							// Friends whose lookup has no name are never added, so the row count
							// can end up below this number.
							updateTitle(friends.size(),R.string.followers_facebook);
							final List<MutualFriend> contacts = new ArrayList<MutualFriend>();
							// The adapter wraps the same list the per-friend callbacks append to,
							// and each callback calls notifyDataSetChanged, so rows appear as
							// lookups return. This list is never put into the shared cache.
							listView.setAdapter(new FollowersAdapter(contacts));
							if(friends.size()>0){
								for(int i=0;i<friends.size();++i){
									// One lookup per friend; rows are added in the order the
									// replies arrive, not in the friends' order.
									FaceBookHelper.getMutualFriendInfo(friends.get(i).facebook_id, new FaceBookHelper.FaceBookUserCallBack(){

										@Override
										public void onReceiveResult(FaceBookHelper.UserFacebookModel userFacebookModel) {
											if(userFacebookModel!=null && userFacebookModel.name!=null){
												MutualFriend contact=new MutualFriend();
												contact.setFullName(userFacebookModel.name);
												contact.setPhotoURL(FaceBookHelper.getFacebookPicture(userFacebookModel.id));
												contacts.add(contact);
												BaseAdapter adapter=(BaseAdapter)listView.getAdapter();
												adapter.notifyDataSetChanged();
											}
										}
										
									});
								}
							}
							// Runs straight after the lookups are issued, so the timer closes
							// before the per-friend details have loaded.
							closeProgressTimer();
						}
						
					});
				}else{
					if(AddFriendFragment.socialNetwork!=null){
						listView.setAdapter(new FollowersAdapter(AddFriendFragment.socialNetwork.getMutualFriend()));
						updateTitle(AddFriendFragment.socialNetwork.getMutualFriend().size(), R.string.followers_facebook);
					}else{
						Log.e(FollowersFragment.class.getSimpleName(), "Invalide data");
					}
				}
			}
			break;
			// Twitter
			case 1:{
				// No timer is shown here. This fragment is passed as the DialogCallBack argument,
				// so its onStartDataLoading and onFinishDataLoading are what this request can use
				// to show and close it.
				if(AddFriendFragment.socialNetwork!=null && AddFriendFragment.socialNetwork.getMutualFriend().size()==0){
					TwitterManager.getSomeUserFollowers(BaseApplication.getTwitterSession(), Long.valueOf(contact.getTwitterID()), new Callback<Object>() {
						
						@SuppressWarnings("unchecked")
						@Override
						public void success(Result<Object> result) {
							Object data = result.data;
							// The reply is read as an untyped Gson tree: a Map with a "users" List
							// of LinkedTreeMap objects. Any other shape leaves the list and the
							// title unchanged.
							if(data!=null && data instanceof Map){
								if(((Map<?,?>) data).containsKey("users")){
									Object usersObject = (((Map<?,?>) data).get("users"));
									if(usersObject instanceof List){
										ArrayList<LinkedTreeMap> usersList=(ArrayList)usersObject;
										for(LinkedTreeMap twitterProfile:usersList){
											MutualFriend mutualFriend=new MutualFriend();
											// A profile missing "name" or "profile_image_url" is
											// still added, with that field left unset.
											if(twitterProfile.containsKey("name")){
												mutualFriend.setFullName(twitterProfile.get("name").toString());
											}
											if(twitterProfile.containsKey("profile_image_url")){
												mutualFriend.setPhotoURL(twitterProfile.get("profile_image_url").toString());
											}
											AddFriendFragment.socialNetwork.addMutualFriend(mutualFriend);
										}
										// The adapter gets a copy of the cache, so later additions
										// to the cache do not show in this list.
										listView.setAdapter(new TwitterFollowersAdapter(new ArrayList(AddFriendFragment.socialNetwork.getMutualFriend())));
										updateTitle(AddFriendFragment.socialNetwork.getMutualFriend().size(), R.string.followers_twitter);
									}
								}
							}
						}
						
						@Override
						public void failure(TwitterException exception) {
							listView.setAdapter(new TwitterFollowersAdapter(new ArrayList()));
							updateTitle(AddFriendFragment.socialNetwork.getMutualFriend().size(), R.string.followers_twitter);
						}
					},this);
				}else{
					// Unlike the Facebook case, a null socialNetwork here does nothing and logs
					// nothing.
					if(AddFriendFragment.socialNetwork!=null){
						listView.setAdapter(new FollowersAdapter(AddFriendFragment.socialNetwork.getMutualFriend()));
						updateTitle(AddFriendFragment.socialNetwork.getMutualFriend().size(), R.string.followers_twitter);
					}
				}
			}
			break;
			// Instagram
			case 2:{
				// Here the fetch is decided by whether the cached social-post list is empty, not
				// the mutual-friend list.
				if(AddFriendFragment.socialNetwork!=null && AddFriendFragment.socialNetwork.getSocialPost().size()==0){
					ProgressTimer.showProgressTimer(getActivity());
					String contactToken = contact.getInstagramToken();
					// With a stored Instagram token the two-argument getFollowers is used,
					// otherwise the ID-only overload; both observers handle results identically.
					if(contactToken!=null) {
						InstagramOperationsManager.getFollowers(contact.getInstagramID(),contactToken)
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(new AbstractObserver<List<MutualFriend>>() {
									@Override
									public void onNext(List<MutualFriend> result) {
										// Same format as updateTitle(int,int): "s" is added unless
										// the size is 1, so 1 gets no suffix and 0 or 5 get "s".
										updateTitle(result.size() + " " + BaseApplication.instance.getResources().getString(R.string.follower) + (result.size() == 1 ? "" : "s"));
										listView.setAdapter(new FollowersAdapter(result));
										for (MutualFriend mutualFriend : result) {
											// Each follower is linked back to the contact before
											// it is appended to the shared cache.
											mutualFriend.setFriend(contact);
											AddFriendFragment.socialNetwork.addMutualFriend(mutualFriend);
										}
										closeProgressTimer();
									}

									@Override
									public void onError(Throwable throwable) {
										// On error the list is emptied and the title reads "0 "
										// plus the string plus "s".
										super.onError(throwable);
										List<MutualFriend> result = Collections.emptyList();
										updateTitle(result.size() + " " + BaseApplication.instance.getResources().getString(R.string.follower) + (result.size() == 1 ? "" : "s"));
										listView.setAdapter(new FollowersAdapter(result));
										closeProgressTimer();
									}
								});
					}else{
						InstagramOperationsManager.getFollowers(contact.getInstagramID())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(new AbstractObserver<List<MutualFriend>>() {
									@Override
									public void onNext(List<MutualFriend> result) {
										updateTitle(result.size() + " " + BaseApplication.instance.getResources().getString(R.string.follower) + (result.size() == 1 ? "" : "s"));
										listView.setAdapter(new FollowersAdapter(result));
										for (MutualFriend mutualFriend : result) {
											mutualFriend.setFriend(contact);
											AddFriendFragment.socialNetwork.addMutualFriend(mutualFriend);
										}
										closeProgressTimer();
									}

									@Override
									public void onError(Throwable throwable) {
										super.onError(throwable);
										List<MutualFriend> result = Collections.emptyList();
										updateTitle(result.size() + " " + BaseApplication.instance.getResources().getString(R.string.follower) + (result.size() == 1 ? "" : "s"));
										listView.setAdapter(new FollowersAdapter(result));
										closeProgressTimer();
									}
								});
					}
				}else{
					if(AddFriendFragment.socialNetwork!=null){
						listView.setAdapter(new FollowersAdapter(AddFriendFragment.socialNetwork.getMutualFriend()));
						updateTitle(AddFriendFragment.socialNetwork.getMutualFriend().size(), R.string.follower);
					}
				}
			}
			break;
			// Tumblr
			case 4:{
				// Same pattern as Instagram, using the follower_tumblr string and no token
				// variant.
				if(AddFriendFragment.socialNetwork!=null && AddFriendFragment.socialNetwork.getSocialPost().size()==0){
					ProgressTimer.showProgressTimer(getActivity());
					TumblrOperationsManager.getFollowers(contact.getTumblrID())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new AbstractObserver<List<MutualFriend>>() {
								@Override
								public void onNext(List<MutualFriend> result) {
									updateTitle(result.size() + " " + BaseApplication.instance.getResources().getString(R.string.follower_tumblr) + (result.size() == 1 ? "" : "s"));
									listView.setAdapter(new FollowersAdapter(result));
									for (MutualFriend mutualFriend : result) {
										mutualFriend.setFriend(contact);
										AddFriendFragment.socialNetwork.addMutualFriend(mutualFriend);
									}
									closeProgressTimer();
								}

								@Override
								public void onError(Throwable throwable) {
									super.onError(throwable);
									List<MutualFriend> result = Collections.emptyList();
									updateTitle(result.size() + " " + BaseApplication.instance.getResources().getString(R.string.follower_tumblr) + (result.size() == 1 ? "" : "s"));
									listView.setAdapter(new FollowersAdapter(result));
									closeProgressTimer();
								}
							});
				}else{
					if(AddFriendFragment.socialNetwork != null){
						listView.setAdapter(new FollowersAdapter(AddFriendFragment.socialNetwork.getMutualFriend()));
						updateTitle(AddFriendFragment.socialNetwork.getMutualFriend().size(), R.string.follower_tumblr);
					}
				}
			}
			break;
			default:
			break;
		}
		return root;
	}
	
	/**
	 * Builds "<size> <string>", adding "s" unless size is 1; for example size 0 gives "0
	 * <string>s".
	 */
	protected void updateTitle(int size,int stringID){
		updateTitle(size + " " + BaseApplication.instance.getResources().getString(stringID) + (size == 1 ? "" : "s"));
	}
	
	protected void updateTitle(String value){
		// Network callbacks can arrive after the fragment is detached or its activity is gone. The
		// title is skipped then, so basePagerFragment is not touched.
		if(!isDetached() && !isRemoving() && getActivity()!=null){
			basePagerFragment.title = value;
			// The title is always stored, but redrawn only while the parent reports itself as the
			// current fragment.
			if(basePagerFragment.isCurrentFragment){
				basePagerFragment.invalidateTitle();
			}
		}
	}
	
	/**
	 * Closes any open timer, then shows a new one. If not visible, it posts the show to the view's
	 * message queue, or with no view yet sets isNeedShowTimer for onResume.
	 */
	private void showProgressTimer(){
		try{
			ProgressTimer.closeProgressTimer();
			if(isVisible()){
				ProgressTimer.showProgressTimer(getActivity());
			}else{
				if(getView()!=null){
					getView().post(new Runnable(){

						@Override
						public void run() {
							ProgressTimer.showProgressTimer(getActivity());
						}
					});
				}else{
					isNeedShowTimer=true;
				}
			}
		}catch(Exception e){
			// Any failure while showing also falls back to the deferred retry in onResume.
			isNeedShowTimer=true;
			Log.e(FollowersFragment.class.getSimpleName(),"showProgressTime",e);
		}
	}
	
	private void closeProgressTimer(){
		ProgressTimer.closeProgressTimer();
	}

	@Override
	public void onStartDataLoading() {
		showProgressTimer();
	}

	@Override
	public void onFinishDataLoading(boolean isSuccess) {
		// Clearing the flag stops onResume from showing a timer for a load that has already
		// finished.
		isNeedShowTimer=false;
		closeProgressTimer();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(isNeedShowTimer){
			showProgressTimer();
		}
	}
}
