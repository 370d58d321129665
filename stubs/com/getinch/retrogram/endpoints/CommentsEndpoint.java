/*
 * Stand-in for retrogram's CommentsEndpoint: not served by any registry; only the members this app
 * calls.
 */
package com.getinch.retrogram.endpoints;

import com.getinch.retrogram.model.Comment;

import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The comment call on a media.
 */
public class CommentsEndpoint {

    interface CommentsService {
        @FormUrlEncoded
        @POST("/media/{media_id}/comments")
        Envelope<Comment> comment(@Path("media_id") String mediaId,
                                  @Query("access_token") String accessToken,
                                  @Field("text") String text);
    }

    private final CommentsService service;
    private final String accessToken;

    public CommentsEndpoint(RestAdapter restAdapter, String accessToken) {
        this.service = restAdapter.create(CommentsService.class);
        this.accessToken = accessToken;
    }

    /**
     * POST /media/{media_id}/comments with text=...: the signed-in user comments on the media.
     * Returns the comment as Instagram answers it (null when the answer carries no data).
     */
    public Comment comment(String mediaId, String text) {
        return Envelope.dataOf(service.comment(mediaId, accessToken, text));
    }
}
