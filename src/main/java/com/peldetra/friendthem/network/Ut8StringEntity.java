/*
 * A StringEntity whose body is always encoded as UTF-8.
 */
package com.peldetra.friendthem.network;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

public class Ut8StringEntity extends StringEntity {
    public Ut8StringEntity(String s) throws UnsupportedEncodingException {
        super(s, "UTF-8");
    }
}
