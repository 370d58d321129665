/*
 * Request body whose only content is a FriendSocial under "social", created up front so callers
 * can fill it in directly.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class HistoryRequest {
    @JsonProperty("social")
    public FriendSocial social = new FriendSocial();
}
