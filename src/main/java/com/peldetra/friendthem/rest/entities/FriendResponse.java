/*
 * Jackson model of a friend-list reply; the friends array is read straight into ProfileTable
 * database entities, and unknown keys are skipped.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.peldetra.friendthem.database.entity.ProfileTable;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class FriendResponse implements Serializable {

    @JsonProperty("friends")
    public List<ProfileTable> friends;
}
