/*
 * Jackson body asking for nearby users, with the last update time and a location. The lat and lng
 * fields are written as latitude and longitude, and location starts non-null so callers set the
 * coordinates directly.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClosestUsersRequest {

    @JsonProperty("last_update_at")
    public String lastUpdatedAt;

    @JsonProperty("location")
    public LocationData location = new LocationData();

    public class LocationData implements Serializable {

        @JsonProperty("latitude")
        public double lat;

        @JsonProperty("longitude")
        public double lng;
    }
}
