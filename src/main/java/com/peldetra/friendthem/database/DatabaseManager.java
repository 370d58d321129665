package com.peldetra.friendthem.database;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.j256.ormlite.table.TableUtils;
import com.peldetra.friendthem.BaseApplication;
import com.peldetra.friendthem.interfaces.CompleteCallback;

import java.sql.SQLException;

/**
 * Holds the one DatabaseHelper of the process. The helper is opened on first use with the
 * application context, so init is only needed when something must run before
 * BaseApplication.instance is set.
 */
public class DatabaseManager {

    private static final String TAG = DatabaseManager.class.getSimpleName();

    private static DatabaseManager instance;

    private final Context context;

    private final DatabaseHelper helper;

    private DatabaseManager(Context context) {
        this.context = context;
        helper = new DatabaseHelper(context);
    }

    /**
     * Creates the instance for this context's application unless one exists for it already; a
     * second call from the same application keeps the first helper. Another application object
     * (a new process, or the next test of a host that keeps the classes loaded) gets its own.
     */
    public static synchronized void init(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != application) {
            instance = new DatabaseManager(application);
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            init(BaseApplication.instance);
        }
        return instance;
    }

    public DatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Drops the table of entityClass and creates it again empty, off the main thread. done runs on
     * the main thread afterwards, also when the drop or create failed (the error is logged). A
     * null callback is allowed.
     */
    public void dropDatabaseTable(final Class<?> entityClass, final CompleteCallback done) {
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                try {
                    TableUtils.dropTable(helper.getConnectionSource(), entityClass, true);
                    TableUtils.createTableIfNotExists(helper.getConnectionSource(), entityClass);
                } catch (SQLException e) {
                    Log.e(TAG, "dropDatabaseTable " + entityClass.getSimpleName(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (done != null) {
                    done.onCompleted();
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
