/*
 * Single-field body {"uid": ...}, built in code from a string through its only constructor.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Uid {

    @JsonProperty("uid")
    public String uid;
    
    public Uid(String iuid){
    	uid = iuid;
    }

}
