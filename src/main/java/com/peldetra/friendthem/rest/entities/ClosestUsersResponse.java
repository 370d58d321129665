/*
 * Jackson model of the nearby-users reply under the response key. Thanks to the defaults, a reply
 * that omits the flag or the list reads as no update needed and an empty list.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClosestUsersResponse {

    @JsonProperty("response")
    public NearbyUsersResponse response = new NearbyUsersResponse();

    public class NearbyUsersResponse {

        @JsonProperty("update_needed")
        public boolean isUpdateNeeded = false;

        @JsonProperty("new_users")
        public List<Profile> newUsers = new ArrayList<Profile>();
    }
}
