/*
 * Jackson model of one social-network link: provider, uid and a free-form status string, with
 * unknown keys skipped.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FriendSocial {

    @JsonProperty("provider")
    public String provider;

    @JsonProperty("status")
    public String status;

    @JsonProperty("uid")
    public String uid;

}
