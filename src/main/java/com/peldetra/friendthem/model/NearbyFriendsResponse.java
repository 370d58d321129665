/*
 * Jackson wrapper for the Profile list under the key response; other keys are ignored and the list
 * stays null if absent.
 */
package com.peldetra.friendthem.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.peldetra.friendthem.rest.entities.Profile;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NearbyFriendsResponse {

    @JsonProperty(value = "response")
    public List<Profile> response;

}
