/*
 * Jackson body that sends a list of handles as HandleResponse entries; the list starts empty so
 * callers can add to it directly.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HandlesRequest {

    @JsonProperty("handles")
    public List<HandleResponse> handles = new ArrayList<HandleResponse>();
}
