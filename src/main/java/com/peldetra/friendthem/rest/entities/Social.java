/*
 * Credentials from a social login provider, with token, secret and expiry kept as plain strings
 * under snake_case keys.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Social {

   @JsonProperty("uid")
   public String uid;

   @JsonProperty("auth_token")
   public String authToken;

   /**
    * Stored as text, so its date format is whatever the sender uses.
    */
   @JsonProperty("auth_token_expires_at")
   public String authTokenExpireDate;

   @JsonProperty("auth_secret")
   public String authSecret;

   @JsonProperty("provider")
   public String provider;


}
