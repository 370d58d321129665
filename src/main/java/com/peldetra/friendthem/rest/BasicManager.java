/*
 * Sends JSON bodies to the REST API and uses this to record friending actions. executePostJson
 * serializes any object with Jackson and posts it to the URL AuthUtils builds from the method
 * name. It uses an async client on the main thread and a synchronous one elsewhere, and only logs
 * the reply. followAndRecord runs on the shared executor, may perform the follow, posts a history
 * record through executePostJson, and then hands a FriendingEvent back to the fragment through
 * BaseApplication.handler.
 */
package com.peldetra.friendthem.rest;

import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.access.AuthUtils;
import com.peldetra.friendthem.event.FriendingEvent;
import com.peldetra.friendthem.fragment.friend.pager.FriendFragment;
import com.peldetra.friendthem.rest.entities.HistoryRequest;
import com.peldetra.friendthem.util.PrintLog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

import java.util.concurrent.Callable;

public abstract class  BasicManager {
    public static void executePostJson(String restMethod, Object paramsObj) {
        // Off the main thread the request runs synchronously
        AsyncHttpClient asyncHttpClient;
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            asyncHttpClient = new AsyncHttpClient();
        } else {
            asyncHttpClient = new SyncHttpClient();
        }

        // URL encoding is turned off, so the authorized URL is sent exactly as built.
        asyncHttpClient.setURLEncodingEnabled(false);
        asyncHttpClient.setTimeout(AsyncHttp.DEFAULT_TIMEOUT);
        try {
            ObjectMapper mapper = new ObjectMapper();
            // If serialization fails, the exception lands in the catch below and no request is
            // sent.
            String jsonString = mapper.writeValueAsString(paramsObj);
            StringEntity se = new StringEntity(jsonString);
            se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

            String targetUrl = AuthUtils.getAuthorizedUrl(restMethod);

            PrintLog.v("post + " + targetUrl, se.toString());
            // With a null context, the request is not part of any context-based cancellation.
            asyncHttpClient.post(null, targetUrl, se, "application/json",
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            PrintLog.v("response", response);
                        }

                        // Callers get no result from this method; both success and failure end
                        // inside this handler.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        }
                    });
        } catch (Exception e) {
            Log.e(BasicManager.class.getSimpleName(), "executePostJson", e);
        }
    }

    /**
     * On the executor: follows now (followNow answers the history status) or only saves for later,
     * records either in the history, then tells the caller on the main thread with the network's
     * number. A failed follow is only logged and the caller still hears the event.
     */
    public static void followAndRecord(final FriendFragment caller, final String uid, final String provider,
                                       final int network, final boolean later, final Callable<String> followNow) {
        // The work runs on the shared executor, so followNow may block. When the executor thread
        // is not the main thread, executePostJson uses the synchronous client, and the history
        // POST finishes before the event is posted.
        BaseApplication.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HistoryRequest friendRequest = new HistoryRequest();
                    // Save-for-later only records a history entry and makes no call to the network.
                    friendRequest.social.status = later ? "SAVE_LATER" : followNow.call();
                    friendRequest.social.uid = uid;
                    friendRequest.social.provider = provider;
                    executePostJson("https://dev.api.example/1/me/history", friendRequest);
                } catch (Exception e) {
                    PrintLog.printIgnoreBuildType(BasicManager.class.getSimpleName(), e);
                }
                // This sits outside the try, so it runs even when the follow or the history post
                // failed.
                BaseApplication.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached while the work ran; in that case the
                        // event is dropped.
                        if (caller.isAdded()) {
                            caller.onFriendingEvent(new FriendingEvent(later, network));
                        }
                    }
                });
            }
        });
    }
}
