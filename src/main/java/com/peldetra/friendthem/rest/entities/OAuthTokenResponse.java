/*
 * Holds the token endpoint's reply, with snake_case JSON keys mapped onto same-named fields. Any
 * extra keys are ignored.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthTokenResponse {

    @JsonProperty("access_token")
    public String access_token;

    @JsonProperty("refresh_token")
    public String refresh_token;

    @JsonProperty("token_type")
    public String token_type;

    /**
     * Kept as a String, so callers must parse it before doing arithmetic on the lifetime.
     */
    @JsonProperty("expires_in")
    public String expires_in;

    @JsonProperty("scope")
    public String scope;
}
