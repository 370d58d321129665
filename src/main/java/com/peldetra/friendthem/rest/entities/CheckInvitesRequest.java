/*
 * Jackson body for a check-invites POST: a list of Uid entries plus the access token. The
 * constructor sets the inherited url and requestType and reads the stored token once, so an
 * existing instance never sees a token saved later.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.api.client.util.Lists;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.util.SharedPreferencesHelper;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckInvitesRequest extends Request {

    @JsonProperty("uids")
    public List<Uid> uids = Lists.newArrayList();

    @JsonProperty("access_token")
    public String accessToken;

    public CheckInvitesRequest() {
        super();
        url = "check_invites";
        requestType = "POST";
        accessToken = SharedPreferencesHelper.getAccessToken(BaseApplication.instance);
    }
}
