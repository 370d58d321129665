/*
 * Request body for logout that names a provider, sent as {"provider": ...}.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogoutRequest {
    @JsonProperty(value = "provider")
    public String provider;
}
