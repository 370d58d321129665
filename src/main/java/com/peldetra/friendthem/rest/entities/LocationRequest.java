/*
 * Request body carrying a list of numbers under "location".
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LocationRequest {
    @JsonProperty(value = "location")
    public List<Double> location;
    /**
     * Starts with an empty list so callers can add values without a null check.
     */
    public LocationRequest() {
        location = new ArrayList<Double>();
    }
}
