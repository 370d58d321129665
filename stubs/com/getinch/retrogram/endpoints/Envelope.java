/*
 * Part of the stand-in for retrogram (not served by any registry): the {"data": ..., "meta": ...}
 * envelope of an Instagram API v1 answer, of which the endpoints read the data.
 */
package com.getinch.retrogram.endpoints;

import com.google.gson.annotations.SerializedName;

class Envelope<T> {
    @SerializedName("data")
    T data;

    /**
     * The data of an answer; null for an empty answer.
     */
    static <T> T dataOf(Envelope<T> envelope) {
        return envelope == null ? null : envelope.data;
    }
}
