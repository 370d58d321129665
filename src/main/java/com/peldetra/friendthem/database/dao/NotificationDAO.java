/*
 * Keeps a local ORMLite table of notifications in step with NotificationResponse objects from the
 * REST layer. Reads run synchronously on the caller's thread, and every write runs inside an
 * AsyncTask whose result reaches the caller's callback on the UI thread. Each insert path copies a
 * response into a new NotificationTable row in the same way. createOrUpdateNotifications calls
 * isNotificationChanged first, which deletes a stale row so the following create replaces it.
 * SQLExceptions are logged under TAG and turned into fallback values (empty list, zero, null,
 * false) rather than thrown to callers.
 */
package com.peldetra.friendthem.database.dao;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;
import com.peldetra.friendthem.database.entity.NotificationTable;
import com.peldetra.friendthem.interfaces.ActionCallBack;
import com.peldetra.friendthem.interfaces.CompleteCallback;
import com.peldetra.friendthem.interfaces.CompleteCountCallback;
import com.peldetra.friendthem.interfaces.StatusCallBack;
import com.peldetra.friendthem.rest.entities.NotificationResponse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keyed by Integer, so the inherited create, update, delete and query methods called below all act
 * on this DAO's connection source and NotificationTable mapping.
 */
public class NotificationDAO extends BaseDaoImpl<NotificationTable, Integer> {

    /**
     * The fully qualified class name serves as the log tag for every caught SQLException in this
     * class.
     */
    private static final String TAG = NotificationDAO.class.getName();

    /**
     * Passes straight through to BaseDaoImpl; with this constructor no connection source is given,
     * so one has to be set and the DAO initialised before any query method here is used.
     */
    protected NotificationDAO(Class<NotificationTable> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * The public constructor most callers use; it binds the DAO to an existing connection source
     * for the given entity class.
     */
    public NotificationDAO(ConnectionSource connectionSource,
                      Class<NotificationTable> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    protected NotificationDAO(ConnectionSource connectionSource,
                         DatabaseTableConfig<NotificationTable> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Runs on the caller's thread; on SQLException it returns a new empty list, so callers see the
     * same result for a failed query as for an empty table.
     */
    public List<NotificationTable> getAllNotifications() {
        List<NotificationTable> notifications;
        try {
            notifications = queryForAll();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            notifications = new ArrayList<>();
        }
        return notifications;
    }

    public int getNotificationsCount() {
        int count;
        try {
            // countOf returns a long, and the cast keeps only the int range; a failed count
            // reports 0, the same as an empty table.
            count = (int) countOf();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            count = 0;
        }
        return count;
    }

    /**
     * Builds and inserts one row off the UI thread; the callback then receives the stored row, or
     * null if create failed. Like any AsyncTask, this has to be started from the UI thread so
     * onPostExecute runs there.
     */
    public void addNotification(final NotificationResponse notification, final ActionCallBack<NotificationTable> actionCallBack) {
        AsyncTask<Object, Void, NotificationTable> task = new AsyncTask<Object, Void, NotificationTable>() {
            @Override
            protected NotificationTable doInBackground(Object... params) {
                NotificationTable notificationTable = new NotificationTable();
                notificationTable.setQuestion(notification.getQuestion());
                notificationTable.setMessage(notification.getMessage());
                List<String> asksList = notification.getAsksFor();
                // Each "phone" entry sets the phone column to the literal "phone" and each "email"
                // entry sets the email column to "email"; other strings are ignored. For example,
                // ["email","phone"] sets both columns, and [] leaves both unset. getAsksFor must
                // return a list, since a null would throw before the size check.
                if (asksList.size() > 0) {
                    for (String asks : asksList) {
                        if (asks.equals("phone")) {
                            notificationTable.setPhone("phone");
                        } else if (asks.equals("email")) {
                            notificationTable.setEmail("email");
                        }
                    }
                }
                // The remaining fields are copied one to one from the response; no ID from the
                // response becomes the Integer key.
                notificationTable.setIsAccepted(notification.getIsAccepted());
                notificationTable.setNew(notification.isNew());
                notificationTable.setNotificationID(notification.getNotificationId());
                notificationTable.setNotificationType(notification.getNotificationType());
                notificationTable.setUserID(notification.getUserId());
                notificationTable.setUserName(notification.getUserName());
                notificationTable.setUserAvatarURL(notification.getUserAvatarURL());

                try {
                    create(notificationTable);
                } catch (SQLException e) {
                    Log.e(TAG, e.getMessage());
                    // Null is the only failure signal the ActionCallBack gets.
                    notificationTable = null;
                }

                return notificationTable;
            }

            @Override
            protected void onPostExecute(NotificationTable notificationTable) {
                if (actionCallBack != null) {
                    actionCallBack.onActionFinished(notificationTable);
                }
            }
        };

        // Above API 10 the task goes to the shared thread pool, so several writes started here may
        // run in parallel; on older versions plain execute() is used.
        if (Build.VERSION.SDK_INT > 10) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Converts every response with no type filter and inserts them in a single create(Collection)
     * call; onCompleted fires whether or not that insert threw, since onPostExecute ignores its
     * argument.
     */
    public void addNotifications(final List<NotificationResponse> notifications, final CompleteCallback completeCallback) {
        AsyncTask<Object, Void, Collection<NotificationTable>> task = new AsyncTask<Object, Void, Collection<NotificationTable>>() {
            @Override
            protected Collection<NotificationTable> doInBackground(Object... params) {
                List<NotificationTable> notificationTableList = new ArrayList<>();
                for (NotificationResponse notification : notifications) {
                    NotificationTable notificationTable = new NotificationTable();
                    notificationTable.setQuestion(notification.getQuestion());
                    notificationTable.setMessage(notification.getMessage());
                    List<String> asksList = notification.getAsksFor();
                    if (asksList.size() > 0) {
                        for (String asks : asksList) {
                            if (asks.equals("phone")) {
                                notificationTable.setPhone("phone");
                            } else if (asks.equals("email")) {
                                notificationTable.setEmail("email");
                            }
                        }
                    }
                    notificationTable.setIsAccepted(notification.getIsAccepted());
                    notificationTable.setNew(notification.isNew());
                    notificationTable.setNotificationID(notification.getNotificationId());
                    notificationTable.setNotificationType(notification.getNotificationType());
                    notificationTable.setUserID(notification.getUserId());
                    notificationTable.setUserName(notification.getUserName());
                    notificationTable.setUserAvatarURL(notification.getUserAvatarURL());
                    notificationTableList.add(notificationTable);
                }

                try {
                    create(notificationTableList);
                } catch (SQLException e) {
                    Log.e(TAG, e.getMessage());
                    // Setting the list to null does not reach the caller, because the completion
                    // callback takes no arguments.
                    notificationTableList = null;
                }

                return notificationTableList;
            }

            @Override
            protected void onPostExecute(Collection<NotificationTable> notificationTables) {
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

    /**
     * Inserts every response whose type is not "sent_request", one create per row, then reports
     * how many rows it counted. Because count is raised before create and one try surrounds the
     * whole loop, an exception stops the loop and the count includes the failed row. For example,
     * with three eligible responses where the second create throws, one row is stored and 2 is
     * reported.
     */
    public void createNotifications(final List<NotificationResponse> notifications, final CompleteCountCallback completeCallback) {
        AsyncTask<Object, Void, Integer> task = new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                int count = 0;
                try {
                    for (NotificationResponse notification : notifications) {
                        // A response with a null notification type would throw
                        // NullPointerException here, which the SQLException handler does not
                        // catch.
                        if (!notification.getNotificationType().equals("sent_request")) {
                            NotificationTable notificationTable = new NotificationTable();
                            notificationTable.setQuestion(notification.getQuestion());
                            notificationTable.setMessage(notification.getMessage());
                            List<String> asksList = notification.getAsksFor();
                            if (asksList.size() > 0) {
                                for (String asks : asksList) {
                                    if (asks.equals("phone")) {
                                        notificationTable.setPhone("phone");
                                    } else if (asks.equals("email")) {
                                        notificationTable.setEmail("email");
                                    }
                                }
                            }
                            notificationTable.setIsAccepted(notification.getIsAccepted());
                            notificationTable.setNew(notification.isNew());
                            notificationTable.setNotificationID(notification.getNotificationId());
                            notificationTable.setNotificationType(notification.getNotificationType());
                            notificationTable.setUserID(notification.getUserId());
                            notificationTable.setUserName(notification.getUserName());
                            notificationTable.setUserAvatarURL(notification.getUserAvatarURL());
                            count++;
                            create(notificationTable);
                        }
                    }
                } catch (SQLException e) {
                    Log.e(TAG, e.getMessage());
                }

                return count;
            }

            @Override
            protected void onPostExecute(Integer count) {
                if (completeCallback != null) {
                    completeCallback.completeCount(count);
                }
            }
        };

        if (Build.VERSION.SDK_INT > 10) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Same filtering and mapping as createNotifications, but a row is inserted only when
     * isNotificationChanged reports the response as new or different. An update is therefore a
     * delete of the old row followed by a fresh create, and the reported count covers only those
     * inserts, not unchanged skips.
     */
    public void createOrUpdateNotifications(final List<NotificationResponse> notifications, final CompleteCountCallback completeCallback) {
        AsyncTask<Object, Void, Integer> task = new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                int count = 0;
                try {
                    for (NotificationResponse notification : notifications) {
                        if (!notification.getNotificationType().equals("sent_request")) {
                            NotificationTable notificationTable = new NotificationTable();
                            notificationTable.setQuestion(notification.getQuestion());
                            notificationTable.setMessage(notification.getMessage());
                            List<String> asksList = notification.getAsksFor();
                            if (asksList.size() > 0) {
                                for (String asks : asksList) {
                                    if (asks.equals("phone")) {
                                        notificationTable.setPhone("phone");
                                    } else if (asks.equals("email")) {
                                        notificationTable.setEmail("email");
                                    }
                                }
                            }
                            notificationTable.setIsAccepted(notification.getIsAccepted());
                            notificationTable.setNew(notification.isNew());
                            notificationTable.setNotificationID(notification.getNotificationId());
                            notificationTable.setNotificationType(notification.getNotificationType());
                            notificationTable.setUserID(notification.getUserId());
                            notificationTable.setUserName(notification.getUserName());
                            notificationTable.setUserAvatarURL(notification.getUserAvatarURL());

                            // The check has to come before create: it deletes the differing stored
                            // row, and creating first would leave both the old and the new row.
                            if (isNotificationChanged(notification)) {
                                count++;
                                create(notificationTable);
                            }
                        }
                    }
                } catch (SQLException e) {
                    Log.e(TAG, e.getMessage());
                }

                return count;
            }

            @Override
            protected void onPostExecute(Integer count) {
                if (completeCallback != null) {
                    completeCallback.completeCount(count);
                }
            }
        };

        if (Build.VERSION.SDK_INT > 10) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Empties the whole notification table on a background thread and maps the outcome to
     * onSuccess or onFailure; with a null callback the result is simply dropped.
     */
    public void removeAllNotifications(final StatusCallBack statusCallBack) {
        AsyncTask<Object, Void, Boolean> task = new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                boolean isSuccess = true;
                try {
                    // clearTable removes all rows through the DAO's own connection source but
                    // keeps the table itself.
                    TableUtils.clearTable(getConnectionSource(), NotificationTable.class);
                } catch (SQLException e) {
                    Log.e(TAG, e.getMessage());
                    isSuccess = false;
                }

                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                if (statusCallBack != null) {
                    if (isSuccess) {
                        statusCallBack.onSuccess();
                    } else {
                        statusCallBack.onFailure();
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT > 10) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Takes no callback, so callers cannot learn whether a row matched or the update failed. The
     * first row whose notification_id equals the given ID gets its message replaced and its type
     * set to "report"; if no row matches, nothing changes.
     */
    public void updateNotification(final String notificationID, final String text) {
        AsyncTask<Object, Void, Void> asyncTask = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                try {
                    QueryBuilder<NotificationTable, Integer> qb = queryBuilder();
                    // The column name string must match the column name declared on
                    // NotificationTable, and the same name is used in isNotificationChanged.
                    qb.where().eq("notification_id", notificationID);
                    PreparedQuery<NotificationTable> preparedQuery = qb.prepare();
                    List<NotificationTable> notificationTables = query(preparedQuery);
                    if (notificationTables.size() > 0) {
                        NotificationTable table = notificationTables.get(0);
                        table.setMessage(text);
                        table.setNotificationType("report");
                        update(table);
                    }
                } catch (SQLException e) {
                    Log.e(TAG, e.getMessage());
                }
                return null;
            }
        };

        if (Build.VERSION.SDK_INT > 10) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    // Returns true if the notification is not stored yet or differs from the stored one;
    // a differing stored row is deleted so that it can be recreated.
    private boolean isNotificationChanged(NotificationResponse newNotification) throws SQLException {
        // Starts as true so that a notification with no stored row counts as changed and gets
        // created.
        boolean result = true;
        NotificationTable table = null;
        QueryBuilder<NotificationTable, Integer> qb = queryBuilder();
        qb.where().eq("notification_id", newNotification.getNotificationId());
        PreparedQuery<NotificationTable> preparedQuery = qb.prepare();
        List<NotificationTable> notificationTables = query(preparedQuery);
        // Only the first matching row is examined; if duplicates exist for one ID, the others are
        // neither compared nor deleted.
        if (notificationTables.size() > 0) {
            table = notificationTables.get(0);
        }
        if (table != null) {
            // Only isNew, isAccepted, message and question are compared, so a response that
            // differs only in user name, avatar, type or asksFor counts as unchanged and the
            // stored row stays as it is. For example, a stored row with isNew true and a response
            // with isNew false leads to deletion and re-creation. A null stored isAccepted,
            // message or question would throw here.
            if (table.isNew() == newNotification.isNew()
                    && table.getIsAccepted().equals(newNotification.getIsAccepted())
                    && table.getMessage().equals(newNotification.getMessage())
                    && table.getQuestion().equals(newNotification.getQuestion())) {

                result = false;
            } else {
                // Deleting here, inside the caller's loop, is what makes room for the replacement
                // row the caller creates right after this returns true.
                delete(table);
            }
        }

        return result;
    }
}
