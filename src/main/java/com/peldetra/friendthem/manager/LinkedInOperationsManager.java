/*
 * Fetches a LinkedIn member's profile, and sends a connect invitation or records it for later.
 * retrieveLinkedInProfile requests selected fields for a member id using the stored "linkedin"
 * token. It passes the Jackson-parsed LinkedInProfile to onRetrieveLinkedInProfile, or an error
 * message to onError; both are empty here, so a subclass overrides them to receive results. invite
 * works on a new thread: it either posts a SAVE_LATER history record through executePostJson or
 * calls inviteManually. inviteManually fetches the member's authorization header, fills it into an
 * XML mailbox message, posts that message, and on a 2xx status posts a pending history record.
 * When the thread's work ends, the calling FriendFragment is notified on the main thread.
 */
package com.peldetra.friendthem.manager;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.event.FriendingEvent;
import com.peldetra.friendthem.fragment.friend.pager.FriendFragment;
import com.peldetra.friendthem.model.LinkedInProfile;
import com.peldetra.friendthem.model.SocialTokenData;
import com.peldetra.friendthem.network.Ut8StringEntity;
import com.peldetra.friendthem.rest.BasicManager;
import com.peldetra.friendthem.rest.entities.HistoryRequest;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.peldetra.friendthem.util.TempConstants;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Operations manager class for LinkedIn
 *
 */
public class LinkedInOperationsManager extends BasicManager {
    /**
     * Tag used for this class's debug and info logs.
     */
    private static final String LOG = LinkedInOperationsManager.class.getSimpleName();

    /**
     * id is spliced into the path unchanged, so it must already be in the form the API expects.
     */
    public final void retrieveLinkedInProfile(String id) {
        final AsyncHttpClient client = new AsyncHttpClient();
        // Disabling URL encoding sends the colon, parentheses and commas of the field selector
        // exactly as written.
        client.setURLEncodingEnabled(false);
        SocialTokenData linkedinConnectionInfo = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, "linkedin");
        String token = linkedinConnectionInfo.getAuthToken();
        final String requestBase = "https://api.linkedin.com/v1/people/id=" + id + ":(first-name,last-name,headline,num-connections,distance)?format=json";
        final String requestString = requestBase + "&oauth2_access_token=" + token;
        // Only requestBase is logged, so the token appended in requestString is kept out of the
        // log.
        PrintLog.v(requestBase, "");
        client.get(requestString, null,

                new AsyncHttpResponseHandler() {


                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        PrintLog.v("response", responseBody);


                        try {
                            // A null body or a parse failure is caught and logged here, and is
                            // reported through onError.
                            LinkedInProfile response = new ObjectMapper().readValue(new String(responseBody), LinkedInProfile.class);
                            onRetrieveLinkedInProfile(response);

                        } catch (final Exception e) {
                            Log.e(LinkedInOperationsManager.class.toString(), "getLinkedIn profile", e);
                            // e.getMessage() may be null, so onError can receive null.
                            onError(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        // Only the Throwable's message is forwarded; the status code and response
                        // body are discarded.
                        onError(error.getMessage());
                    }
                });
    }

    public void onRetrieveLinkedInProfile(LinkedInProfile result) {

    }

    public void onError(String error) {

    }


    /**
     * Invites new member or saves it for later
     */
    public void invite(final Context context, final FriendFragment caller, final String id, final boolean later) {

        // This work runs off the calling thread because inviteManually makes blocking
        // DefaultHttpClient calls.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // Saving for later only records a SAVE_LATER history entry; nothing is sent to
                    // LinkedIn.
                    if (later) {
                        final HistoryRequest friendRequest = new HistoryRequest();
                        friendRequest.social.status = "SAVE_LATER";
                        friendRequest.social.uid = id;
                        friendRequest.social.provider = "linkedin";
                        executePostJson("http://dev.api-host.example/1/me/history", friendRequest);
                    } else {
                        inviteManually(id, context);
                    }
                } catch (final Exception e) {
                    // Errors are logged at verbose level and do not stop the notification below.
                    Log.v(LinkedInOperationsManager.class.getSimpleName(), "invite", e);
                }
                // Fires on the main thread once the requests finish, whether or not they succeeded,
                // because exceptions are swallowed above.
                BaseApplication.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The isAdded check keeps the callback out of a fragment that was detached
                        // while the thread ran.
                        if (caller.isAdded()) {
                            // The event carries the later flag, so the fragment can tell a save
                            // from an invite.
                            caller.onFriendingEvent(new FriendingEvent(later, 3));
                        }
                    }
                });
            }
        };

        // Each call starts a new unpooled thread.
        Thread t = new Thread(r);

        t.start();
    }

    /**
     * An alternative method where you send a message to the user, via
     * send-message API, with a connect invitation ...
     */
    private void inviteManually(String id, Context context) {
        // A fresh client serves both requests and is shut down in the finally block.
        HttpClient httpclient = new DefaultHttpClient();
        try {
            // The placeholders !%id%!, !%name%! and !%value%! are replaced once the authorization
            // header has been fetched.
            String xml = "<?xml version='1.0' encoding='UTF-8'?>\n" +
                    "<mailbox-item>\n" +
                    "  <recipients>\n" +
                    "    <recipient>\n" +
                    "      <person path=\"/people/id=!%id%!\" />\n" +
                    "    </recipient>\n" +
                    "  </recipients>\n" +
                    "  <subject>Join my network on LinkedIn</subject>\n" +
                    "  <body>I'd like to add you to my professional network on LinkedIn.</body>\n" +
                    "  <item-content>\n" +
                    "    <invitation-request>\n" +
                    "      <connect-type>friend</connect-type>\n" +
                    "      <authorization>\n" +
                    "        <name>!%name%!</name>\n" +
                    "        <value>!%value%!</value>\n" +
                    "      </authorization>\n" +
                    "    </invitation-request>\n" +
                    "  </item-content>\n" +
                    "</mailbox-item>";

            SocialTokenData linkedinConnectionInfo = SharedPreferencesHelper.getSomeSocialTokenData(BaseApplication.instance, "linkedin");

            String inviteUrl = "https://api.linkedin.com/v1/people/~/mailbox?format=xml&" +
                    "scope=w_messages&oauth2_access_token=" + linkedinConnectionInfo.getAuthToken();

            // This GET returns the member's api-standard-profile-request headers, which the
            // invitation body needs.
            String invitePairUrl = "https://api.linkedin.com/v1/people/id=" + id +
                    ":(api-standard-profile-request:(headers))?" +
                    "oauth2_access_token=" + linkedinConnectionInfo.getAuthToken() + "&" +
                    "format=json";


            HttpPost httppost = new HttpPost(inviteUrl);
            HttpGet httpGet = new HttpGet(invitePairUrl);

            // The GET must run before the POST because its result fills the XML body.
            HttpResponse response = httpclient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();
            String result = convertStreamToString(inputStream);

            Log.d(LOG, "auth pair " + result);

            JSONObject responseObj = new JSONObject(result);

            // Each getJSONObject or getJSONArray throws if its key is missing, which skips the
            // POST and the history record.
            JSONObject standardProfileObj = responseObj.getJSONObject("apiStandardProfileRequest");
            JSONObject headerObj = standardProfileObj.getJSONObject("headers");
            JSONArray hArray = headerObj.getJSONArray("values");

            // Only the first header is used. split(":") cuts at every colon, so "A:B" gives name
            // "A" and value "B". A value with no colon makes authArray[1] throw.
            String val = hArray.getJSONObject(0).getString("value");
            String[] authArray = val.split(":");

            xml = xml.replace("!%value%!", authArray[1]);
            xml = xml.replace("!%id%!", id);
            xml = xml.replace("!%name%!", authArray[0]);

            // The filled XML becomes the POST body, tagged as application/xml.
            Ut8StringEntity se = new Ut8StringEntity(xml);
            se.setContentType("application/xml");
            httppost.setEntity(se);

            // Execute HTTP Post Request
            response = httpclient.execute(httppost);

            // The POST status is logged. The pending history record below is posted only when
            // the invite succeeded.
            result = convertStreamToString(response.getEntity().getContent());

            Log.i(LOG, "Invite result " + response.getStatusLine().getStatusCode() + " "
                    + response.getStatusLine().getReasonPhrase() + " " + result);

            int inviteStatus = response.getStatusLine().getStatusCode();
            // Only a 2xx status, 200 through 299, records the pending history entry; any other
            // status is only logged.
            if (inviteStatus >= 200 && inviteStatus < 300) {
                final HistoryRequest friendRequest = new HistoryRequest();
                friendRequest.social.status = TempConstants.getPendingStatus();
                friendRequest.social.uid = id;
                friendRequest.social.provider = "linkedin";
                executePostJson("http://dev.api-host.example/1/me/history", friendRequest);
            }

        } catch (Exception e) {
            // Network, JSON and indexing failures all end here; only the message is logged and the
            // caller is not told.
            Log.d(LOG, "" + e.getMessage());
        } finally {
            // Shutting down the connection manager releases the connections of both requests.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * @param is Data InputStream
     * @return String data
     */
    public static String convertStreamToString(InputStream is) {

        // InputStreamReader decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;

        try {
            while ((line = reader.readLine()) != null) {
                // Every line gets a trailing "\n", so "\r\n" endings are normalized and non-empty
                // output always ends in a newline. An empty stream yields "".
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            // On a read error, whatever was read so far is returned.
            Log.d(LOG, "" + e.getMessage());
        } finally {
            try {
                // Both the stream and the reader are closed even after a read failure.
                is.close();
                reader.close();
            } catch (IOException e) {
                Log.d(LOG, "" + e.getMessage());
            }
        }

        return sb.toString();
    }
}
