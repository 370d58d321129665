/*
 * Jackson body that wraps one HidingSpotLocation under hiding_spot; the wrapped object starts
 * non-null so callers fill it in place.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HidingSpotRequest {

    @JsonProperty("hiding_spot")
    public HidingSpotLocation hiding_spot = new HidingSpotLocation();

}
