/*
 * Jackson body that registers a push device, nesting the device type, owner id and token under
 * push_device. The nested object starts non-null so callers fill its fields directly.
 */
package com.peldetra.friendthem.rest.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class DeviceRegisterRequest implements Serializable {

    @JsonProperty("push_device")
    public PushDevice pushDevice = new PushDevice();

    public class PushDevice {

        @JsonProperty("device_type")
        public String deviceType;

        @JsonProperty("owner_id")
        public String ownerId;

        @JsonProperty("token")
        public String token;
    }
}
