/*
 * Builds preconfigured clients for the loopj async HTTP library, along with request parameters
 * that carry the access token, and uses them for two profile photo calls. removePhoto sends a GET
 * with an order id and shows a progress dialog while the request runs. On success it asks the
 * edit-profile fragment to reload its images, and on failure it offers a retry that calls
 * removePhoto again. addPicture posts an image file with its order number and reports start and
 * finish through a DialogCallBack.
 */
package com.peldetra.friendthem.rest;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.R;
import com.peldetra.friendthem.dialog.AlertDialogBuilder;
import com.peldetra.friendthem.fragment.EditProfileFragment;
import com.peldetra.friendthem.interfaces.DialogCallBack;
import com.peldetra.friendthem.model.UploadingPhoto;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.SharedPreferencesHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.MySSLSocketFactory;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;

public class AsyncHttp {

    /**
     * The value is in milliseconds, as AsyncHttpClient.setTimeout expects, so 30000 means 30
     * seconds; BasicManager reuses it.
     */
    public static final int DEFAULT_TIMEOUT = 30000;

    /**
     * Each call returns a new client, so a setting one caller changes never carries over to
     * another request.
     */
    public static AsyncHttpClient getDefaultClient() {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setTimeout(DEFAULT_TIMEOUT);

        return asyncHttpClient;
    }

    /**
     * Works like the no-argument variant but lets the caller turn URL encoding off; removePhoto
     * passes false.
     */
    public static AsyncHttpClient getDefaultClient(boolean useUrlEncoding) {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setTimeout(DEFAULT_TIMEOUT);
        asyncHttpClient.setURLEncodingEnabled(useUrlEncoding);

        return asyncHttpClient;
    }

    /**
     * Each call creates a new RequestParams, so callers can add their own keys without touching
     * other requests. The token is read from preferences at call time, so a token saved later is
     * picked up by the next request.
     */
    public static RequestParams getTokenParams() {
        RequestParams params = new RequestParams();
        params.put(Params.ACCESS_TOKEN, SharedPreferencesHelper.getAccessToken(BaseApplication.instance));

        return params;
    }

    /**
     * Sockets come from a default TLS context rather than from the factory's own, and each layered
     * socket's host name is checked with the browser-compatible verifier. If any step throws, the
     * method returns null, so callers must handle a null factory.
     */
    public static MySSLSocketFactory getTrustedMySSLSocketFactory() {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passing null key managers, trust managers and random source makes init use the
            // platform defaults, so certificates are checked against the system trust store.
            sslContext.init(null, null, null);
            final javax.net.ssl.SSLSocketFactory platformFactory = sslContext.getSocketFactory();

            MySSLSocketFactory myFactory = new MySSLSocketFactory(keyStore) {
                @Override
                public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
                    // This layers TLS over a socket that is already connected. If the host does
                    // not match the certificate, verify throws an IOException and the socket is
                    // never returned.
                    SSLSocket sslSocket = (SSLSocket) platformFactory.createSocket(socket, host, port, autoClose);
                    getHostnameVerifier().verify(host, sslSocket);
                    return sslSocket;
                }

                @Override
                public Socket createSocket() throws IOException {
                    return platformFactory.createSocket();
                }
            };
            myFactory.setHostnameVerifier(MySSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            return myFactory;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Asks the server to delete the picture at orderId. fragment may be null, and then both
     * outcomes are silent apart from the log.
     */
    public static void removePhoto(final Context context, final int orderId, final EditProfileFragment fragment) {
        AsyncHttpClient asyncHttpClient = getDefaultClient(false);

        RequestParams params = getTokenParams();
        params.put(Params.ORDER_ID, String.valueOf(orderId));

        PrintLog.v("get + http://dev.sample-app.example/1/remove_picture_by_order/",
                params.toString());
        asyncHttpClient.get("http://dev.sample-app.example/1/remove_picture_by_order/",
                params, new AsyncHttpResponseHandler() {

                    // The dialog is built along with the handler, before the request starts. If
                    // context cannot show it, the catch in onStart logs the error and the request
                    // goes on without a dialog.
                    private ProgressDialog progressDialog = new ProgressDialog(context);

                    @Override
                    public void onStart() {
                        super.onStart();
                        try {
                            progressDialog.setMessage(context.getString(R.string.loadingDialog_message));
                            progressDialog.show();
                        } catch (Exception e) {
                            PrintLog.printIgnoreBuildType(AsyncHttp.class.getSimpleName(), e);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // loopj calls onFinish after either onSuccess or onFailure, so the dialog
                        // closes on both paths.
                        super.onFinish();
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            PrintLog.printIgnoreBuildType(AsyncHttp.class.getSimpleName(), e);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        PrintLog.v("response", response);
                        if (fragment != null) {
                            fragment.reloadImagesFromServer();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // The isAdded check keeps getActivity from running on a detached fragment.
                        // Each retry goes through a new removePhoto call, so it gets a new client,
                        // a new handler and its own progress dialog.
                        if (fragment != null && fragment.isAdded()) {
                            AlertDialogBuilder.showNotCompletedRequestDialog(fragment.getActivity(), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    removePhoto(context, orderId, fragment);
                                }
                            });
                        }
                    }
                });
    }


    public static void addPicture(final File file, final Context context, int order, final DialogCallBack dialogCallBack) {
        final AsyncHttpClient asyncHttpClient = getDefaultClient();
        RequestParams requestParams = getTokenParams();
        // put(File) throws when the file cannot be found. The exception is only logged and the
        // post is still sent, without the image and also without the order id, because that put
        // comes second.
        try {
            requestParams.put(Params.IMAGE, file);
            requestParams.put(Params.ORDER_ID, order);
        } catch (Exception e) {
            PrintLog.printIgnoreBuildType(AsyncHttp.class.getSimpleName(), e);
        }

        PrintLog.v("post + http://dev.sample-app.example/1/photo", requestParams.toString());
        asyncHttpClient.post("http://dev.sample-app.example/1/photo", requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                if (dialogCallBack != null) {
                    dialogCallBack.onStartDataLoading();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Gson gson = new Gson();
                // The body is parsed as JSON into UploadingPhoto, and its message is toasted
                // before the callback hears true.
                UploadingPhoto responseModel = gson.fromJson(new String(response), UploadingPhoto.class);
                Toast.makeText(context, responseModel.getMessage(), Toast.LENGTH_SHORT).show();

                if (dialogCallBack != null) {
                    dialogCallBack.onFinishDataLoading(true);
                }

                PrintLog.v("response", response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A non-success status or a network error ends with onFinishDataLoading(false),
                // and no message is shown.
                if (dialogCallBack != null) {
                    dialogCallBack.onFinishDataLoading(false);
                }
            }


        });
    }
}
