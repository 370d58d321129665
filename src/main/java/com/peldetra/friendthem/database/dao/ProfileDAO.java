/*
 * Extends ORMLite's BaseDaoImpl for ProfileTable rows with queries on boolean flag columns
 * (nearby, this user, history, Facebook), lookups by profile_id, and AsyncTask wrappers. The
 * wrappers run those reads and deletes off the UI thread and report back through callbacks on the
 * UI thread. The overridden create, createOrUpdate and delete also write or remove each
 * AuthenticationTable attached to a profile, through the authentication DAO reached via
 * DatabaseManager's helper. Any authentication with no owner is first pointed at the profile. Most
 * synchronous readers swallow SQLException and return an empty list or null, so callers never see
 * the error.
 */
package com.peldetra.friendthem.database.dao;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.database.DatabaseManager;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.interfaces.ActionCallBack;
import com.peldetra.friendthem.interfaces.BooleanCallback;
import com.peldetra.friendthem.interfaces.CompleteCallback;
import com.peldetra.friendthem.interfaces.GenericListCallback;
import com.peldetra.friendthem.rest.entities.AuthenticationTable;
import com.peldetra.friendthem.util.PrintLog;
import com.peldetra.friendthem.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The Integer type argument is the id type for inherited calls such as queryForId and deleteById;
 * the lookups below match the String profile_id column instead.
 */
public class ProfileDAO extends BaseDaoImpl<ProfileTable, Integer> {

    private static final String TAG = ProfileDAO.class.getName();

    /**
     * With only the entity class, ORMLite leaves the connection source unset, so it has to be
     * supplied and the DAO initialised before any query runs.
     */
    public ProfileDAO(Class<ProfileTable> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProfileDAO(ConnectionSource connectionSource,
                      Class<ProfileTable> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public ProfileDAO(ConnectionSource connectionSource, DatabaseTableConfig<ProfileTable> tableConfig)
        throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * A failed query is logged and yields an empty mutable list, so an empty result does not tell
     * a failure apart from an empty table.
     */
    public List<ProfileTable> getAllProfiles() {
        List<ProfileTable> list;
        try {
            list = queryForAll();
        } catch (SQLException e) {
            Log.e(TAG, "get all profiles", e);
            list = new ArrayList<ProfileTable>();
        }
        return list;
    }

    /**
     * Runs the full nearby query just to test for emptiness; a failed query counts as no cache,
     * because getNearbyProfiles then returns an empty list.
     */
    public boolean isNearbyCacheExist() {
        return getNearbyProfiles().size() > 0;
    }

    /**
     * Selects rows whose profile_is_nearby column is true; SQLException is dropped without logging
     * and gives an empty list.
     */
    public List<ProfileTable> getNearbyProfiles() {
        List<ProfileTable> list;
        try {
            QueryBuilder<ProfileTable, Integer> queryBuilder = queryBuilder();
            queryBuilder.where().eq("profile_is_nearby", true);
            PreparedQuery<ProfileTable> preparedQuery = queryBuilder.prepare();
            list = query(preparedQuery);
        } catch (SQLException e) {
            list = new ArrayList<ProfileTable>();
        }
        return list;
    }

    /**
     * Removes every nearby row in one DELETE statement, so the overridden delete(ProfileTable)
     * never runs and those profiles' authentication rows are not touched; the deleted count is
     * logged at error level.
     */
    public void deleteNearbyProfiles() {
        DeleteBuilder<ProfileTable, Integer> deleteBuilder = deleteBuilder();
        try {
            deleteBuilder.where().eq("profile_is_nearby", true);
            int deleted = deleteBuilder.delete();
            Log.e(ProfileDAO.class.getSimpleName(), "deleted = " + deleted);
        } catch (SQLException e) {
            Log.e(ProfileDAO.class.getSimpleName(), e.getMessage());
        }
    }

    /**
     * Returns the first row flagged profile_is_this_user, or null when none exists or the query
     * fails; if several rows carry the flag, the one returned follows the database's row order.
     */
    public ProfileTable getThisUserProfile() {
        ProfileTable table = null;
        try {
            QueryBuilder<ProfileTable, Integer> queryBuilder = queryBuilder();
            queryBuilder.where().eq("profile_is_this_user", true);
            PreparedQuery<ProfileTable> preparedQuery = queryBuilder.prepare();
            List<ProfileTable> profileTables = query(preparedQuery);
            table = profileTables.size() > 0 ? profileTables.get(0) : null;
        } catch (SQLException e) {
        }
        return table;
    }

    /**
     * Runs getThisUserProfile on a background thread and hands the result, which may be null, to
     * actionCallBack on the UI thread; a null callback simply discards it.
     */
    public void getUserProfile(final ActionCallBack<ProfileTable> actionCallBack) {
        AsyncTask<Object, Void, ProfileTable> asyncTask = new AsyncTask<Object, Void, ProfileTable>() {
            @Override
            protected ProfileTable doInBackground(Object... params) {
                return getThisUserProfile();
            }

            @Override
            protected void onPostExecute(ProfileTable profileTable) {
                if(actionCallBack != null){
                    actionCallBack.onActionFinished(profileTable);
                }
            }
        };
        // executeOnExecutor is only available from API level 11, so older devices fall back to
        // execute(); the thread pool lets this task run alongside other AsyncTasks instead of
        // queuing behind them.
        if(Build.VERSION.SDK_INT > 10){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            asyncTask.execute();
        }

    }

    /**
     * Removes the flagged user together with its authentications through the overridden delete;
     * when no such row exists, delete receives null and returns 0 without touching the database.
     */
    public void removeThisUserProfile() {
        try {
            delete(getThisUserProfile());
        } catch (SQLException e) {
            Log.e(TAG, "remove this user profile", e);
        }
    }

    /**
     * Matches profile_id exactly and returns the first hit, or null on no match or a silent query
     * error; createOrUpdateAddedProfile relies on this to choose between update and create.
     */
    public ProfileTable getUserByProfileId(String userProfileID) {
        ProfileTable table = null;
        try {
            QueryBuilder<ProfileTable, Integer> queryBuilder = queryBuilder();
            queryBuilder.where().eq("profile_id", userProfileID);
            PreparedQuery<ProfileTable> preparedQuery = queryBuilder.prepare();
            List<ProfileTable> profileTables = query(preparedQuery);
            table = profileTables.size() > 0 ? profileTables.get(0) : null;
        } catch (SQLException e) {
        }
        return table;
    }

    /**
     * Runs the same profile_id query as getUserByProfileId and returns the first row whose
     * profile_id equals userID, else null.
     */
    public ProfileTable findUserByID(String userID) {
        ProfileTable table = null;
        try {
            QueryBuilder<ProfileTable, Integer> queryBuilder = queryBuilder();
            queryBuilder.where().eq("profile_id", userID);
            PreparedQuery<ProfileTable> preparedQuery = queryBuilder.prepare();
            List<ProfileTable> profileTables = query(preparedQuery);
            table = profileTables.size() > 0 ? profileTables.get(0) : null;
        } catch (SQLException e) {

        }
        return table;
    }

    /**
     * Stores each profile through the overridden createOrUpdate so its authentications are saved
     * too; the result is 1 whatever the collection holds, including when it is empty.
     */
    @Override
    public int create(Collection<ProfileTable> datas) throws SQLException {
        for (ProfileTable profileTable : datas) {
            createOrUpdate(profileTable);
        }
        return 1;
    }

    /**
     * Upserts the profile by id, then upserts each of its authentications. Null data is a no-op.
     * The method returns null in every case, so callers get no create or update status or changed
     * count.
     */
    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(
        ProfileTable data) throws SQLException {

        if (data != null) {
            super.createOrUpdate(data);

            if (data.getAuthentications() != null) {
                for (AuthenticationTable authenticationTable : data.getAuthentications()) {
                    // An authentication that arrives without an owner is linked to this profile
                    // before saving; one already linked keeps its existing owner.
                    if (authenticationTable.getProfileTable() == null) {
                        authenticationTable.setProfileTable(data);
                    }
                    DatabaseManager.getInstance().getHelper().getAutheticationDAO()
                        .createOrUpdate(authenticationTable);
                }
            }
        }
        return null;
    }

    /**
     * Chooses between update and insert by looking up profile_id, not the entity id, then saves
     * the authentications and tells callback whether a new row was inserted. A null profile still
     * calls back with false. A SQLException from any write propagates and skips the callback.
     */
    public void createOrUpdateAddedProfile(ProfileTable profileTable, BooleanCallback callback) throws SQLException {
        boolean isNewProfile = false;
        if (profileTable != null) {
            ProfileTable profileInDatabase = getUserByProfileId(profileTable.getProfileID());

            if (profileInDatabase != null) {
                // ORMLite's update matches on the entity's id field, so profileTable must carry
                // the stored row's id for this call to change that row.
                update(profileTable);
            } else {
                isNewProfile = true;
                // The overridden create already inserts the authentications, so on this path the
                // loop below writes them again with createOrUpdate.
                create(profileTable);
            }

            if (profileTable.getAuthentications() != null) {
                for (AuthenticationTable authenticationTable : profileTable.getAuthentications()) {
                    if (authenticationTable.getProfileTable() == null) {
                        authenticationTable.setProfileTable(profileTable);
                    }
                    DatabaseManager.getInstance().getHelper().getAutheticationDAO()
                        .createOrUpdate(authenticationTable);
                }
            }
        }
        if(callback != null){
            callback.completeRequest(isNewProfile);
        }
    }

    /**
     * Background wrapper around the overridden createOrUpdate. Errors are printed and not passed
     * on, so callback.onCompleted fires on success and failure alike. A null profile skips the
     * write but still completes.
     */
    public void createOrUpdateProfile(final ProfileTable profile,
                                      final CompleteCallback callback) {
        AsyncTask<Object, Void, Void> asyncTask = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                if(profile != null){
                    try {
                        createOrUpdate(profile);
                    } catch (SQLException e) {
                        PrintLog.printIgnoreBuildType(ProfileDAO.class.getSimpleName(), e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(callback != null){
                    callback.onCompleted();
                }
            }
        };
        Utils.invokeAndroidAsync(asyncTask);
    }

    /**
     * Inserts the profile and then inserts, rather than upserts, each of its authentications. The
     * result is 1 once the writes finish, whatever super.create reported, and 0 for null input,
     * which writes nothing.
     */
    @Override
    public int create(ProfileTable data) throws SQLException {
        int i = 0;
        if (data != null) {
            super.create(data);
            if (data.getAuthentications() != null) {
                for (AuthenticationTable authenticationTable : data.getAuthentications()) {
                    if (authenticationTable.getProfileTable() == null) {
                        authenticationTable.setProfileTable(data);
                    }
                    DatabaseManager.getInstance().getHelper().getAutheticationDAO().create(authenticationTable);
                }
            }
            i = 1;
        }
        return i;
    }

    /**
     * Deletes the authentications first, then the profile; the result is the profile row count
     * from BaseDaoImpl, or 0 for null input.
     */
    @Override
    public int delete(ProfileTable data) throws SQLException {
        int i = 0;
        if (data != null) {
            if (data.getAuthentications() != null) {
                for (AuthenticationTable authenticationTable : data.getAuthentications()) {
                    if (authenticationTable.getProfileTable() == null) {
                        authenticationTable.setProfileTable(data);
                    }
                    try {
                        DatabaseManager.getInstance().getHelper().getAutheticationDAO().delete(authenticationTable);
                    } catch (Exception e) {
                        Log.e(ProfileDAO.class.getSimpleName(), "delete");
                    }

                }
            }
            i = super.delete(data);
        }
        return i;
    }

    /**
     * Selects rows whose is_history column is true; on failure it returns an empty list without
     * logging.
     */
    public List<ProfileTable> getHistoryProfiles() {
        List<ProfileTable> list;
        try {
            QueryBuilder<ProfileTable, Integer> queryBuilder = queryBuilder();
            queryBuilder.where().eq("is_history", true);
            PreparedQuery<ProfileTable> preparedQuery = queryBuilder.prepare();
            list = query(preparedQuery);
        } catch (SQLException e) {
            list = new ArrayList<ProfileTable>();
        }
        return list;
    }

    /**
     * Deletes history rows one at a time through the overridden delete, so each row's
     * authentications go too; a failure is logged and the loop moves on to the next profile.
     */
    public void deleteHistoryProfiles() {
        List<ProfileTable> history = getHistoryProfiles();
        for (ProfileTable profileTable : history) {
            try {
                delete(profileTable);
            } catch (SQLException e) {
                Log.e(TAG, "delete profile", e);
            }
        }
    }

    /**
     * Runs the synchronous overload on a background thread and then calls completeCallback on the
     * UI thread; completion does not show whether any delete failed.
     */
    public void deleteHistoryProfiles(final CompleteCallback completeCallback) {
        AsyncTask<Object, Void, Void> asyncTask = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                deleteHistoryProfiles();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(completeCallback != null){
                    completeCallback.onCompleted();
                }
            }
        };

        if (Build.VERSION.SDK_INT > 10) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Selects rows whose is_from_facebook column is true, or returns an empty list if the query
     * fails.
     */
    public List<ProfileTable> getFacebookProfiles() {
        List<ProfileTable> list;
        try {
            QueryBuilder<ProfileTable, Integer> queryBuilder = queryBuilder();
            queryBuilder.where().eq("is_from_facebook", true);
            PreparedQuery<ProfileTable> preparedQuery = queryBuilder.prepare();
            list = query(preparedQuery);
        } catch (SQLException e) {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Loads the Facebook-flagged rows in the background and passes the list to callback on the UI
     * thread; the list is empty when the query fails.
     */
    public void getFacebookProfiles(final GenericListCallback<ProfileTable> callback) {
        AsyncTask<Object, Void, List<ProfileTable>> asyncTask = new AsyncTask<Object, Void, List<ProfileTable>>() {
            @Override
            protected List<ProfileTable> doInBackground(Object... params) {
                return getFacebookProfiles();
            }

            @Override
            protected void onPostExecute(List<ProfileTable> profileTables) {
                if (callback != null) {
                    callback.onComplete(profileTables);
                }
            }
        };
        if (Build.VERSION.SDK_INT > 10) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Background wrapper for the bulk Facebook delete; completeCallback fires whether or not the
     * delete succeeded.
     */
    public void deleteFacebookProfiles(final CompleteCallback completeCallback) {
        AsyncTask<Object, Void, Void> asyncTask = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                deleteFacebookProfiles();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(completeCallback != null){
                    completeCallback.onCompleted();
                }
            }
        };

        if (Build.VERSION.SDK_INT > 10) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Removes every is_from_facebook row in one DELETE statement; as with deleteNearbyProfiles,
     * the overridden delete is bypassed, so authentications are left in place.
     */
    public void deleteFacebookProfiles(){
        DeleteBuilder<ProfileTable, Integer> deleteBuilder = deleteBuilder();
        try {
            deleteBuilder.where().eq("is_from_facebook", true);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(ProfileDAO.class.getSimpleName(), Utils.nullToEmpty(e.getMessage()));
        }
    }



    /**
     * Inserts each profile with the overridden create in the background; a failure on one profile
     * is printed and the rest are still inserted. A null or empty list inserts nothing, and
     * completeCallback is called on the UI thread either way.
     */
    public void createListProfiles(final List<ProfileTable> profiles, final CompleteCallback completeCallback) {
        AsyncTask<Object, Void, Void> asyncTask = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                if (profiles != null && profiles.size() > 0) {
                    for (ProfileTable profileTable : profiles) {
                        try {
                            create(profileTable);
                        } catch (Exception e) {
                            PrintLog.printIgnoreBuildType(ProfileDAO.class.getSimpleName(), e.getMessage());
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (completeCallback != null) {
                    completeCallback.onCompleted();
                }
            }
        };

        if (Build.VERSION.SDK_INT > 10) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }
}
