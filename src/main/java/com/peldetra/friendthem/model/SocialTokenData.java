package com.peldetra.friendthem.model;

import android.text.TextUtils;

import com.peldetra.friendthem.rest.entities.AuthenticationTable;
import com.peldetra.friendthem.util.DateUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The session data of one social network: token, secret (Twitter, Tumblr), expiry, user id and
 * name, and the Facebook permissions. SharedPreferencesHelper stores it per provider; the
 * permissions are not part of that stored copy.
 */
public class SocialTokenData {

    /**
     * The expiry format used for Facebook tokens, e.g. "2017-05-01T10:00:00+0000".
     */
    private static final String EXPIRE_AT_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    private String authToken;
    private String authSecret;
    private String expireAt;
    /**
     * -1 until set, the same value SharedPreferencesHelper reads for a missing user id.
     */
    private long userId = -1;
    private String userName;
    private Set<String> permissions = new HashSet<>();
    private Set<String> permissionsDeclined = new HashSet<>();

    /**
     * Copies a server authentication. A uid that is not a number leaves the user id at -1; the
     * token is kept anyway.
     */
    public static SocialTokenData createTokenData(AuthenticationTable authenticationTable) {
        SocialTokenData tokenData = new SocialTokenData();
        tokenData.setAuthToken(authenticationTable.getAuthToken());
        tokenData.setAuthSecret(authenticationTable.getAuthSecret());
        tokenData.setExpireAt(authenticationTable.getAuthTokenExpiresAt());
        tokenData.setPermissions(authenticationTable.getGrantedPermissions());
        tokenData.setPermissionsDeclined(authenticationTable.getDeclinedPermissions());
        if (authenticationTable.getUid() != null) {
            try {
                tokenData.setUserId(Long.parseLong(authenticationTable.getUid()));
            } catch (NumberFormatException e) {
                tokenData.setUserId(-1);
            }
        }
        return tokenData;
    }

    /**
     * True when there is a token and it has not expired. An expiry that is missing or not in
     * EXPIRE_AT_PATTERN (Tumblr and Twitter send none, LinkedIn sends seconds) counts as not
     * expired.
     */
    public boolean isSessionDataValid() {
        if (TextUtils.isEmpty(authToken)) {
            return false;
        }
        long expireTime = DateUtils.parseStringToTime(expireAt, EXPIRE_AT_PATTERN);
        return expireTime <= 0 || expireTime > System.currentTimeMillis();
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthSecret() {
        return authSecret;
    }

    public void setAuthSecret(String authSecret) {
        this.authSecret = authSecret;
    }

    public String getExpireAt() {
        return expireAt;
    }

    public void setExpireAt(String expireAt) {
        this.expireAt = expireAt;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    /**
     * Takes a copy; null leaves the set empty.
     */
    public void setPermissions(Collection<String> permissions) {
        this.permissions = permissions != null ? new HashSet<String>(permissions) : new HashSet<String>();
    }

    public Set<String> getPermissionsDeclined() {
        return permissionsDeclined;
    }

    /**
     * Takes a copy; null leaves the set empty.
     */
    public void setPermissionsDeclined(Collection<String> permissionsDeclined) {
        this.permissionsDeclined = permissionsDeclined != null ? new HashSet<String>(permissionsDeclined) : new HashSet<String>();
    }
}
