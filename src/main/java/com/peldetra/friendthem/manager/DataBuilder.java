/*
 * Fills a ProfileResponse's profile (names, picture and, for some providers, work and education)
 * from the signed-in social account, then returns it through an ActionCallBack. The Facebook path
 * requests user info asynchronously through FaceBookHelper with the current access token. The
 * other providers read BaseApplication's clients or the saved LinkedIn profile in an AsyncTask,
 * and the callback runs from onPostExecute. Both methods change the passed response in place
 * rather than building a separate copy.
 */
package com.peldetra.friendthem.manager;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.getinch.retrogram.model.User;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.SocialSite;
import com.peldetra.friendthem.fragment.AccountsFragment;
import com.peldetra.friendthem.interfaces.ActionCallBack;
import com.peldetra.friendthem.model.LinkedInProfile;
import com.peldetra.friendthem.rest.entities.AuthenticationTable;
import com.peldetra.friendthem.rest.entities.Profile;
import com.peldetra.friendthem.rest.entities.ProfileResponse;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.peldetra.friendthem.util.Utils;

import java.util.ArrayList;

public class DataBuilder {

    /**
     * A null response is replaced by a new one, and the callback receives that same object. If the
     * user or its id is null, the method returns without invoking the callback.
     */
    public static void fillFacebookProfileResponse(final ProfileResponse profileResponse, final ActionCallBack<ProfileResponse> callBack){
        final ProfileResponse finalProfileResponse = profileResponse == null ? new ProfileResponse() : profileResponse;
        FaceBookHelper.getFullUserInfo(AccessToken.getCurrentAccessToken(), new FaceBookHelper.FaceBookUserCallBack() {
            @Override
            public void onReceiveResult(FaceBookHelper.UserFacebookModel user) {
                if (user == null || user.id == null)
                    return;
                if (finalProfileResponse.profile == null) {
                    finalProfileResponse.profile = new Profile();
                }else {
                    // Only an existing profile has its Facebook authentication entries updated,
                    // matched case-insensitively, with the user id and the token's declined and
                    // granted permission lists; a newly created profile gets none.
                    for (AuthenticationTable aut : finalProfileResponse.profile.authentications) {
                        if (aut.provider.equalsIgnoreCase("facebook")) {
                            aut.uid = user.id;
                            // A failure while copying permissions is logged, and the name and
                            // picture fields are still filled below.
                            try {
                                ArrayList<String> permissions = new ArrayList<String>(AccessToken.getCurrentAccessToken().getDeclinedPermissions());
                                aut.setDeclinedPermissions(permissions);
                                permissions = new ArrayList<String>(AccessToken.getCurrentAccessToken().getPermissions());
                                aut.setGrantedPermissions(permissions);
                            } catch (Exception ex) {
                                Log.e(AccountsFragment.class.getSimpleName(), ex.getMessage());
                            }
                        }
                    }
                }
                finalProfileResponse.profile.first_name = user.firstName;
                finalProfileResponse.profile.last_name = user.lastName;
                // The avatar URL is built from the Facebook user id rather than taken from the
                // user model.
                finalProfileResponse.profile.pictureUrl = FaceBookHelper.getFacebookProfileAvatar(user.id);
                finalProfileResponse.profile.work = Utils.nullToEmpty(user.work);
                finalProfileResponse.profile.education = Utils.nullToEmpty(user.education);
                finalProfileResponse.profile.home = Utils.nullToEmpty(user.hometown);
                if(callBack !=null)
                    callBack.onActionFinished(finalProfileResponse);
            }
        });
    }

    /**
     * profileResponse and its profile are used directly, so both must be non-null. The work runs
     * on a background thread and the callback runs in onPostExecute.
     */
    public static void fillNonFacebookProfileResponse(final ProfileResponse profileResponse, final SocialSite socialSite, final ActionCallBack<ProfileResponse> callBack){
        AsyncTask<Object, ProfileResponse, ProfileResponse> profileTask = new AsyncTask<Object, ProfileResponse, ProfileResponse>() {
            boolean isCanceled = false;
            @Override
            protected ProfileResponse doInBackground(Object... params) {
                switch (socialSite) {
                    case Twitter:

                        if (BaseApplication.twitterUser != null && BaseApplication.getTwitterSession() != null) {
                            // The name is split on single spaces: the first token becomes the
                            // first name and the second the last name, and any further tokens are
                            // dropped. For example, "Ana Maria Lopez" gives first "Ana" and last
                            // "Maria".
                            String nparts[] = BaseApplication.twitterUser.name.split(" ");
                            profileResponse.profile.first_name = nparts[0];
                            if (nparts.length > 1) {
                                profileResponse.profile.last_name = nparts[1];
                            } else {
                                profileResponse.profile.last_name = "";
                            }
                            profileResponse.profile.pictureUrl = BaseApplication.twitterUser.profileImageUrl;
                            // An empty first token, as with a name that starts with a space, falls
                            // back to the screen name.
                            if (TextUtils.isEmpty(profileResponse.profile.first_name)) {
                                profileResponse.profile.first_name = BaseApplication.twitterUser.screenName;
                            }
                        }
                        break;
                    case LinkedIn:
                        LinkedInProfile linkedInProfile = SharedPreferencesHelper.getLinkedInProfileFromPreference();
                        if (linkedInProfile != null) {
                            profileResponse.profile.first_name = linkedInProfile.getFirstName();
                            profileResponse.profile.last_name = linkedInProfile.getLastName();
                            // The picture is taken from the first non-null of the profile picture
                            // URL, the public profile URL and the picture URL, in that order.
                            if (linkedInProfile.getProfilePictureUrl() != null)
                                profileResponse.profile.pictureUrl = linkedInProfile.getProfilePictureUrl();
                            else if (linkedInProfile.getPublicProfileUrl() != null)
                                profileResponse.profile.pictureUrl = linkedInProfile.getPublicProfileUrl();
                            else if (linkedInProfile.getPictureUrl() != null)
                                profileResponse.profile.pictureUrl = linkedInProfile.getPictureUrl();
                            profileResponse.profile.work = linkedInProfile.getIndustry();
                        }else
                            isCanceled = true;
                        break;
                    case Instagram:
                        // For Instagram the username is preferred, and the full name is used only
                        // when the username is empty.
                        User user = BaseApplication.instagram.getUsersEndpoint().getSelf();
                        profileResponse.profile.first_name = TextUtils.isEmpty(user.getUsername())?user.getFullName():user.getUsername();
                        profileResponse.profile.last_name = "";
                        profileResponse.profile.pictureUrl = user.getProfilePicture();
                        break;
                    case Tumblr:
                        // Without a Tumblr client the first name becomes empty; this branch never
                        // sets a picture.
                        com.tumblr.jumblr.types.User tumblrUser = null;
                        if (BaseApplication.jumblrClient != null) {
                            tumblrUser = BaseApplication.jumblrClient.user();
                        }
                        profileResponse.profile.first_name = tumblrUser != null?tumblrUser.getName(): "";
                        profileResponse.profile.last_name = "";
                        break;

                }
                // Runs after every branch, so a pictureUrl left unchanged by a branch is still
                // passed through getEncryptedUrl.
                profileResponse.profile.pictureUrl = Utils.getEncryptedUrl(profileResponse.profile.pictureUrl);
                return profileResponse;
            }
            @Override
            protected void onPostExecute(ProfileResponse result) {
                super.onPostExecute(result);
                // The same profileResponse object that doInBackground changed is passed, which is
                // also the value of result.
                if(callBack !=null)
                    callBack.onActionFinished(profileResponse);
            }
        };
        // From API 11 the task runs on the shared thread pool, so it can run in parallel with
        // other AsyncTasks; older versions use plain execute.
        if (Build.VERSION.SDK_INT >= 11) {
            profileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            profileTask.execute();
        }
    }
}
