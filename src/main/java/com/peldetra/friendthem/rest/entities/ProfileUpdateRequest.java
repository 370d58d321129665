/*
 * PUT request to "me" that sends a Profile under "user" together with the stored access token.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.util.SharedPreferencesHelper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileUpdateRequest extends Request {

    @JsonProperty("user")
    public Profile profile;

    @JsonProperty("access_token")
    public String access_token;

    public ProfileUpdateRequest() {
        super();
        this.url = "me";
        this.requestType = "PUT";
        // The token is read once here, so BaseApplication.instance must already be set, and a
        // token saved later does not reach this instance.
        this.access_token = SharedPreferencesHelper.getAccessToken(BaseApplication.instance);
    }

}
