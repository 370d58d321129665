/*
 * Query and form parameter names shared by the REST calls; AsyncHttp uses the access token, image
 * and order id keys when it builds RequestParams.
 */
package com.peldetra.friendthem.rest;

public class Params {
    //Some REST methods param
    public final static String ACCESS_TOKEN = "access_token";
    public static final String IMAGE = "image";
    public static final String ORDER_ID = "order_id";
    public static final String LATITUDE = "lat";
    public static final String LONGITUDE = "lon";
    public static final String PICTURE_ID = "picture_id";
}
