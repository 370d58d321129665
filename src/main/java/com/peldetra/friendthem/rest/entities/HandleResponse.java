/*
 * Jackson model of one social handle: the network name and the username.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HandleResponse implements Cloneable {

    @JsonProperty("social_network_name")
    public String socialNetworkName;

    @JsonProperty("username")
    public String userName;

    /**
     * Copies the object field by field. Both fields are immutable strings, so editing one copy
     * leaves the other unchanged, and because the class implements Cloneable, super.clone does not
     * throw here.
     */
    @Override
    public HandleResponse clone() throws CloneNotSupportedException {
        return (HandleResponse) super.clone();
    }
}
