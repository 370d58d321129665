/*
 * Jackson model of a hiding-spot list reply: a count sent by the server next to the response list,
 * which starts empty.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HidingSpotsResponse {

    @JsonProperty("count")
    public int count;

    @JsonProperty("response")
    public List<HidingSpot> response = new ArrayList<HidingSpot>();
    
}
