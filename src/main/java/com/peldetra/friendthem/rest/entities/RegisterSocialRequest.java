/*
 * Registration request that sends social login data and a new user record, with both nested
 * objects created here for the caller to fill in.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterSocialRequest extends SocialRequest {

    /**
     * These two fields are declared again here, so the constructor below sets these copies rather
     * than the ones in Request.
     */
    @JsonProperty("version")
    public int version;

    @JsonProperty("requestType")
    public String requestType;

    @JsonProperty("user")
    public User user;

    public RegisterSocialRequest() {
        version = 1;
        requestType = "POST";
        social = new Social();
        user = new User();
        url = "http://dev.service-host.example/1/register_social";
    }

}
