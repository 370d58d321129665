/*
 * New-user record nested in RegisterSocialRequest, with name, email, a virtual flag and a
 * coordinate pair.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    /**
     * The required flag is Jackson metadata. Nothing in this class rejects a null first name.
     */
    @JsonProperty(required = true, value = "first_name")
    public String first_name;

    @JsonProperty(required = false, value = "last_name")
    public String last_name;

    @JsonProperty(required = false, value = "email")
    public String email;

    /**
     * Defaults to false and 0.0 for the coordinates, so these keys are always sent even when the
     * caller never sets them.
     */
    @JsonProperty(required = false, value = "is_virtual")
    public boolean isVirtual = false;

    @JsonProperty(value = "longitude")
    private double longitude = 0.0d;

    @JsonProperty(value = "latitude")
    private double latitude = 0.0d;
}
