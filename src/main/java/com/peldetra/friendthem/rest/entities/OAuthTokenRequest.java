/*
 * Token request that reuses the SocialRequest envelope and adds the OAuth password-grant fields.
 * Client id and secret come from TempConstants each time an instance is built.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.peldetra.friendthem.util.TempConstants;

public class OAuthTokenRequest extends SocialRequest {

    @JsonProperty("grant_type")
    public String grant_type;

    @JsonProperty("client_secret")
    public String client_secret;

    @JsonProperty("client_id")
    public String client_id;

    public OAuthTokenRequest() {
        grant_type = "password";
        client_secret = TempConstants.getOauthClientSecret();
        client_id = TempConstants.getOauthClientId();

        // Replaces the inherited social field, which is otherwise null, with an empty Social that
        // callers fill in. The url and version overwrite the defaults set by Request, and
        // requestType stays POST.
        this.social = new Social();
        this.url = "oauth/token";
        this.version = 0;
    }
}
