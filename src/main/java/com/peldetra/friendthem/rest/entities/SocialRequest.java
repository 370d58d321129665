/*
 * Adds a Social block under "social" to the base Request envelope. The field starts as null.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SocialRequest extends Request {

    @JsonProperty("social")
    public Social social;

}
