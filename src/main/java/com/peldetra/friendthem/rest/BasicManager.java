package com.peldetra.friendthem.rest;

import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldetra.friendthem.access.AuthUtils;
import com.peldetra.friendthem.util.PrintLog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

public abstract class  BasicManager {
    public static void executePostJson(String restMethod, Object paramsObj) {
        // Off the main thread the request runs synchronously
        AsyncHttpClient asyncHttpClient;
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            asyncHttpClient = new AsyncHttpClient();
        } else {
            asyncHttpClient = new SyncHttpClient();
        }

        asyncHttpClient.setURLEncodingEnabled(false);
        asyncHttpClient.setTimeout(AsyncHttp.DEFAULT_TIMEOUT);
        try {
            ObjectMapper mapper = new ObjectMapper();
            String jsonString = mapper.writeValueAsString(paramsObj);
            StringEntity se = new StringEntity(jsonString);
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

            String targetUrl = AuthUtils.getAuthorizedUrl(restMethod);

            PrintLog.v("post + " + targetUrl, se.toString());
            asyncHttpClient.post(null, targetUrl, se, "application/json",
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            PrintLog.v("response", response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        }
                    });
        } catch (Exception e) {
            Log.e(BasicManager.class.getSimpleName(), "executePostJson", e);
        }
    }
}
