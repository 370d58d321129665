/*
 * Performs Facebook SDK login for subclasses, saves the resulting token and permissions, and
 * passes the outcome to hooks and an optional caller callback. Only AccountsFragment and
 * AskLoginFriendFragment instances set this up. Their onCreate initialises the SDK, creates
 * callbackManager and registers a LoginManager callback; other subclasses keep callbackManager
 * null. loginWithReadPermissions or loginWithPublishPermissions records which kind of login is
 * running, sets isFromFacebook and starts the SDK. The result returns through onActivityResult,
 * which hands it to callbackManager only while isFromFacebook is set.
 */
package com.peldetra.friendthem.fragment;

import android.content.Intent;
import android.os.Bundle;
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
import com.peldetra.friendthem.fragment.add.friend.fragments.AskLoginFriendFragment;
import com.peldetra.friendthem.manager.FaceBookHelper;
import com.peldetra.friendthem.model.SocialTokenData;
import com.peldetra.friendthem.util.DateUtils;
import com.peldetra.friendthem.util.SharedPreferencesHelper;

import java.util.Arrays;

public class BaseFaceBookLoginFragment extends BaseActionBarFragment
{

    /**
     * Created only in onCreate for the two handled subclasses; null otherwise.
     */
    protected CallbackManager callbackManager;
    /**
     * Set as an exclusive pair by the two login methods to pick which hook success calls; cancel
     * and error clear both.
     */
    protected boolean isLoggedByReadPermission;
    protected boolean isLoggedByPublishPermission;
    /**
     * Set when a login starts and cleared by the next onActivityResult; while it is false, results
     * are not passed to callbackManager.
     */
    public boolean isFromFacebook = false;

    /**
     * The latest login call's callback, replaced on each call and told of the outcome after the
     * built-in handling.
     */
    public FacebookCallback<LoginResult> loginCallBack;

    // ----------------------------------------------------------
    // Init Facebook callback
    // ----------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Other subclasses return here with no SDK setup and no registered callback.
        if (!(this instanceof AccountsFragment) && !(this instanceof AskLoginFriendFragment)) return;

        // ----------------------------------------------------------
        // First, initialize and create a new CallbackManager
        // ----------------------------------------------------------
        FacebookSdk.sdkInitialize(BaseApplication.instance);
        // This is the manager that onActivityResult later feeds results into.
        callbackManager = CallbackManager.Factory.create();

        // ----------------------------------------------------------
        // Init and register a callback for the login manager
        // ----------------------------------------------------------
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                // ----------------------------------------------------------
                // Save permissions of current login
                // ----------------------------------------------------------
                FaceBookHelper.savePermissions(loginResult.getAccessToken().getPermissions(), "permissions");
                // Granted and declined permissions are saved under separate keys.
                FaceBookHelper.savePermissions(loginResult.getAccessToken().getDeclinedPermissions(), "declined_permissions");

                // Makes this token the SDK's current token.
                AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                // The Z pattern gives the expiry with a numeric zone offset such as +0000.
                String dateExpire = DateUtils.parseDateToString(loginResult.getAccessToken().getExpires(), "yyyy-MM-dd'T'HH:mm:ssZ");
                final SocialTokenData socialTokenData = new SocialTokenData();
                socialTokenData.setExpireAt(dateExpire);
                // Parses the SDK's user id string as a long; a non-numeric id would throw
                // NumberFormatException.
                socialTokenData.setUserId(Long.valueOf(loginResult.getAccessToken().getUserId()));
                socialTokenData.setAuthToken(loginResult.getAccessToken().getToken());
                // Saved under "facebook" before any hook runs, so hooks and the caller can read
                // the stored token.
                SharedPreferencesHelper.setSocialToken(BaseApplication.instance, "facebook", socialTokenData);

                // Read takes precedence. If neither flag is set, no hook runs, but loginCallBack
                // still does.
                if (isLoggedByReadPermission)
                {
                    BaseFaceBookLoginFragment.this.onLoginWithReadPermission(loginResult);
                } else if (isLoggedByPublishPermission)
                {
                    BaseFaceBookLoginFragment.this.onLoginWithPublishPermission(loginResult);
                }

                if (loginCallBack != null)
                {
                    loginCallBack.onSuccess(loginResult);
                }
            }

            @Override
            public void onCancel()
            {
                BaseFaceBookLoginFragment.this.cancelLoginBehavior();
            }

            @Override
            public void onError(FacebookException exception)
            {
                BaseFaceBookLoginFragment.this.onErrorLoginBehavior(exception);
            }
        });
    }

    // ----------------------------------------------------------
    // Perform Login Behaviours
    // ----------------------------------------------------------

    public void loginWithReadPermissions(FacebookCallback<LoginResult> callBack)
    {
        // Stores the callback and flags before the login starts, so the success handler can route
        // correctly.
        loginCallBack = callBack;

        isLoggedByReadPermission = true;
        isLoggedByPublishPermission = false;
        isFromFacebook = true;

        // Started from the activity, so the SDK's result arrives at the activity's
        // onActivityResult instead of this fragment's.
        if (this instanceof AskLoginFriendFragment)
        {
            // logInWithReadPermissions here with current activity, not with fragment
            LoginManager.getInstance().logInWithReadPermissions(getActivity(),
                                                                Arrays.asList( getResources().getStringArray(R.array.FACEBOOK_USER_READ_PERMISSIONS)));

        } else
        {
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(this,
                                                                Arrays.asList( getResources().getStringArray(R.array.FACEBOOK_USER_READ_PERMISSIONS)));
        }


    }

    public void loginWithPublishPermissions(FacebookCallback<LoginResult> callBack)
    {
        loginCallBack = callBack;

        isLoggedByReadPermission = false;
        isLoggedByPublishPermission = true;
        // Same bookkeeping as the read login, with the publish flag set instead.
        isFromFacebook = true;

        LoginManager.getInstance().logInWithPublishPermissions(this,
                                                               Arrays.asList(getResources().getStringArray(R.array.FACEBOOK_PUBLISH_PERMISSIONS)));
    }

    // ----------------------------------------------------------
    // Override Callback missing methods
    // ----------------------------------------------------------
    protected void onLoginWithReadPermission(LoginResult loginResult)
    {

    }

    /**
     * Empty default hook, run after the token is saved when a publish login succeeds; the read
     * hook above works the same way.
     */
    protected void onLoginWithPublishPermission(LoginResult loginResult)
    {

    }


    // ----------------------------------------------------------
    // Handle result on activity
    // ----------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two subclasses set up in onCreate reach callbackManager.
        if (this instanceof AccountsFragment || this instanceof AskLoginFriendFragment)
        {
            // Consumes the flag, so a second result, or one not started by these login methods, is
            // dropped.
            if (isFromFacebook)
            {
                isFromFacebook = false;
            } else
            {
                return;
            }

            // Register callback
            if (this instanceof AskLoginFriendFragment)
            {
                // Registers the same handling again on callbackManager immediately before the
                // result is dispatched.
                LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>()
                {
                    // Repeats onCreate's success steps: save permissions and token under
                    // "facebook", call the matching hook, then loginCallBack.
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {
                        // ----------------------------------------------------------
                        // Save permissions of current login
                        // ----------------------------------------------------------
                        FaceBookHelper.savePermissions(loginResult.getAccessToken().getPermissions(), "permissions");
                        FaceBookHelper.savePermissions(loginResult.getAccessToken().getDeclinedPermissions(), "declined_permissions");

                        AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                        String dateExpire = DateUtils.parseDateToString(loginResult.getAccessToken().getExpires(), "yyyy-MM-dd'T'HH:mm:ssZ");
                        SocialTokenData socialTokenData = new SocialTokenData();
                        socialTokenData.setExpireAt(dateExpire);
                        socialTokenData.setUserId(Long.valueOf(loginResult.getAccessToken().getUserId()));
                        socialTokenData.setAuthToken(loginResult.getAccessToken().getToken());
                        SharedPreferencesHelper.setSocialToken(BaseApplication.instance, "facebook", socialTokenData);

                        if (isLoggedByReadPermission)
                        {
                            BaseFaceBookLoginFragment.this.onLoginWithReadPermission(loginResult);
                        } else if (isLoggedByPublishPermission)
                        {
                            BaseFaceBookLoginFragment.this.onLoginWithPublishPermission(loginResult);
                        }

                        if (loginCallBack != null)
                        {
                            loginCallBack.onSuccess(loginResult);
                        }
                    }

                    @Override
                    public void onCancel()
                    {
                        BaseFaceBookLoginFragment.this.cancelLoginBehavior();
                    }

                    @Override
                    public void onError(FacebookException exception)
                    {
                        BaseFaceBookLoginFragment.this.onErrorLoginBehavior(exception);
                    }
                });
            }
            // The SDK reads the result and calls onSuccess, onCancel or onError on the registered
            // callback.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    // ----------------------------------------------------------
    // Cancel login
    // ----------------------------------------------------------
    private void cancelLoginBehavior()
    {
        // Clears both flags so a later success without a new login call runs neither hook.
        isLoggedByReadPermission = false;
        isLoggedByPublishPermission = false;
        // Uses the application context, so the toast does not depend on the fragment still being
        // attached.
        Toast.makeText(BaseApplication.instance, "Login Canceled", Toast.LENGTH_LONG).show();
        if (loginCallBack != null)
        {
            loginCallBack.onCancel();
        }
    }

    // ----------------------------------------------------------
    // Handle LoginError
    // ----------------------------------------------------------
    private void onErrorLoginBehavior(FacebookException exception)
    {
        isLoggedByReadPermission = false;
        isLoggedByPublishPermission = false;

        // Shows the SDK exception's message text directly to the user.
        Toast.makeText(BaseApplication.instance, exception.getMessage(), Toast.LENGTH_LONG).show();
        if (loginCallBack != null)
        {
            loginCallBack.onError(exception);
        }
    }
}
