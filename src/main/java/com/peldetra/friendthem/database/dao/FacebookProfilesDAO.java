/*
 * Stores FacebookFriend records through ORMLite and adds two helpers that run database work on an
 * AsyncTask and report back through a callback on the main thread. getAllRecords reads the whole
 * table into a GenericListCallback, and createListInDatabase inserts a list row by row and then
 * signals a CompleteCallback. Neither helper blocks the caller, and both log database errors
 * instead of throwing them.
 */
package com.peldetra.friendthem.database.dao;

import android.os.AsyncTask;
import android.os.Build;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.interfaces.CompleteCallback;
import com.peldetra.friendthem.interfaces.GenericListCallback;
import com.peldetra.friendthem.rest.FacebookFriend;
import com.peldetra.friendthem.util.PrintLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FacebookProfilesDAO extends BaseDaoImpl<FacebookFriend, Integer> {

    public FacebookProfilesDAO(Class<FacebookFriend> dataClass) throws SQLException {
        super(dataClass);
    }

    public FacebookProfilesDAO(ConnectionSource connectionSource, Class<FacebookFriend> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public FacebookProfilesDAO(ConnectionSource connectionSource, DatabaseTableConfig<FacebookFriend> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * The result arrives later through the callback, and a failed query hands it an empty list
     * rather than an error.
     */
    public void getAllRecords(final GenericListCallback<FacebookFriend> callback) {

        AsyncTask<Object, List<FacebookFriend>, List<FacebookFriend>> task = new AsyncTask<Object, List<FacebookFriend>, List<FacebookFriend>>() {

            @Override
            protected List<FacebookFriend> doInBackground(Object... params) {

                List<FacebookFriend> tempFriends;
                try {
                    tempFriends = queryForAll();

                } catch (SQLException e) {
                    PrintLog.printIgnoreBuildType(FacebookProfilesDAO.class.getSimpleName(), e.getMessage());
                    tempFriends = new ArrayList<>();
                }

                return tempFriends;
            }

            @Override
            protected void onPostExecute(List<FacebookFriend> facebookFriends) {
                // onPostExecute runs on the main thread, so the callback may update UI. A null
                // callback is allowed and simply drops the result.
                if (callback != null) {
                    callback.onComplete(facebookFriends);
                }
            }
        };

        // From API 11 on, plain execute() queues tasks on one serial executor, so the thread pool
        // lets this work run alongside other tasks. Older versions fall back to execute().
        if (Build.VERSION.SDK_INT > 10) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

    }

    public void createListInDatabase(final List<FacebookFriend> facebookFriends, final CompleteCallback completeCallback) {

        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {

                // Each insert is tried on its own. If the second of three friends fails, it is
                // logged and the first and third are still stored.
                for (FacebookFriend fr : facebookFriends) {
                    try {
                        create(fr);
                    } catch (Exception e) {
                        PrintLog.printIgnoreBuildType(FacebookProfilesDAO.class.getSimpleName(), e.getMessage());
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Fires after the loop ends, even if some inserts failed.
                if (completeCallback != null) {
                    completeCallback.onCompleted();
                }
            }
        };

        if (Build.VERSION.SDK_INT > 10) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

    }
}
