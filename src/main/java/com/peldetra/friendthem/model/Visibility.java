/*
 * Jackson maps a set of visibility fields into public, Serializable fields. These are strings for
 * name, job, education, photo and home, a list of HidingSpot entries, a sequence number and an
 * account id. All keys are optional and unknown ones are ignored.
 */
package com.peldetra.friendthem.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.peldetra.friendthem.rest.entities.HidingSpot;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Visibility implements Serializable {

    @JsonProperty(value = "name",required = false)
    public String name;

    /**
     * The key job is stored in work, and the key edu is stored in education.
     */
    @JsonProperty(value = "job",required = false)
    public String work;

    @JsonProperty(value = "edu",required = false)
    public String education;

    @JsonProperty(value = "photo",required = false)
    public String photo;

    @JsonProperty(value = "home",required = false)
    public String home;

    @JsonProperty(value = "spots",required = false)
    public List<HidingSpot> hidingSpots;

    @JsonProperty(value = "SequenceNumber",required = false)
    public int sequence;

    /**
     * The key here is lowercase accountid, while Friend binds accountId.
     */
    @JsonProperty(value = "accountid", required = false)
    public String accountID;

}
