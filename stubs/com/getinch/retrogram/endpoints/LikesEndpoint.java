/*
 * Stand-in for retrogram's LikesEndpoint: not served by any registry; only the members this app
 * calls.
 */
package com.getinch.retrogram.endpoints;

import retrofit.RestAdapter;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The like call on a media.
 */
public class LikesEndpoint {

    interface LikesService {
        @POST("/media/{media_id}/likes")
        Envelope<Object> like(@Path("media_id") String mediaId,
                              @Query("access_token") String accessToken);
    }

    private final LikesService service;
    private final String accessToken;

    public LikesEndpoint(RestAdapter restAdapter, String accessToken) {
        this.service = restAdapter.create(LikesService.class);
        this.accessToken = accessToken;
    }

    /**
     * POST /media/{media_id}/likes: the signed-in user likes the media.
     */
    public void like(String mediaId) {
        service.like(mediaId, accessToken);
    }
}
