/*
 * Jackson model of the handles reply: the handle list, a server message, and email and phone
 * sharing details under email_phone_handles. The list and the nested object start non-null, so a
 * reply that omits them still reads without null checks on those two fields.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HandlesResponse implements Serializable {

    @JsonProperty("handles")
    public List<HandleResponse> handles = new ArrayList<HandleResponse>();

    @JsonProperty("message")
    public String message;

    @JsonProperty("email_phone_handles")
    public EmailPhoneHandles emailPhoneHandles = new EmailPhoneHandles();


    /**
     * The sharing statuses are plain strings; no set of allowed values is checked here.
     */
    public class EmailPhoneHandles {

        @JsonProperty("email_sharing_status")
        public String emailSharingStatus;

        @JsonProperty("phone_sharing_status")
        public String phoneSharingStatus;

        @JsonProperty("email")
        public String email;

        @JsonProperty("phone")
        public String phone;
    }
}
