/*
 * Jackson model of a saved hiding spot: its name, its server id and its location as a list of
 * numbers, which stays empty when the reply omits it.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HidingSpot {

    @JsonProperty("name")
    public String name;

    @JsonProperty("_id")
    public String _id;

    @JsonProperty("location")
    public List<Double> location = Lists.newArrayList();
}
