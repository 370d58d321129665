/*
 * Base envelope for outgoing calls, giving a version, HTTP method, target url and an
 * authentication flag. Subclasses call this constructor first and then overwrite what they need,
 * as OAuthTokenRequest and ProfileUpdateRequest do.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Request implements Serializable {

    @JsonProperty("version")
    public int version;

    @JsonProperty("requestType")
    public String requestType;

    @JsonProperty("url")
    public String url;

    /**
     * Left false unless a caller sets it.
     */
    @JsonProperty("isAuthenticationNeeded")
    public boolean isAuthenticationNeeded;

    public Request() {
        super();
        version = 1;
        requestType = "POST";
        url = "http://dev.service-host.example/1/register_social";
    }

}
