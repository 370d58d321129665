/*
 * Wraps ORMLite's BaseDaoImpl for ProfilePicturesTable rows, with a read-all that falls back to an
 * empty list and an upsert keyed on the picture id. createOrUpdateIfNeed asks the private lookup
 * whether a row with the same profile_pic_id exists, then calls update or create. The lookup
 * swallows query errors, so a failed lookup counts as no row and leads to create.
 */
package com.peldetra.friendthem.database.dao;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.database.entity.ProfilePicturesTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ProfilePictureDAO extends BaseDaoImpl<ProfilePicturesTable, Integer> {

    private static final String TAG = ProfilePictureDAO.class.getName();

    public ProfilePictureDAO(Class<ProfilePicturesTable> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProfilePictureDAO(ConnectionSource connectionSource,
                      Class<ProfilePicturesTable> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public ProfilePictureDAO(ConnectionSource connectionSource, DatabaseTableConfig<ProfilePicturesTable> tableConfig)
        throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Returns every row; on SQLException it logs the error and returns an empty list, so callers
     * can iterate without null checks.
     */
    public List<ProfilePicturesTable> getAll(){
        List<ProfilePicturesTable> result;
        try {
            result = queryForAll();
        } catch (SQLException e) {
            Log.e(TAG, "getAll", e);
            result = new ArrayList<ProfilePicturesTable>();
        }

        return result;
    }

    /**
     * Null input does nothing. Both branches log at error level, and a SQLException from either
     * write propagates to the caller.
     */
    public void createOrUpdateIfNeed(ProfilePicturesTable profilePictureTable) throws SQLException {
        if(profilePictureTable != null){
            ProfilePicturesTable pictureTable = getPictureByPictureId(profilePictureTable.getPictureID());
            if(pictureTable != null){

                Log.e(ProfilePictureDAO.class.getSimpleName(), "update");
                // ORMLite's update matches on the entity's id field, so the incoming object must
                // carry that id for the existing row to change.
                update(profilePictureTable);
            }else{

                Log.e(ProfilePictureDAO.class.getSimpleName(), "create");
                create(profilePictureTable);
            }

        }
    }

    /**
     * Returns the first row whose profile_pic_id equals pictureId, or null when there is none or
     * the query throws.
     */
    private ProfilePicturesTable getPictureByPictureId(int pictureId){
        ProfilePicturesTable table = null;
        try {
            QueryBuilder<ProfilePicturesTable, Integer> queryBuilder = queryBuilder();
            queryBuilder.where().eq("profile_pic_id", pictureId);
            PreparedQuery<ProfilePicturesTable> preparedQuery = queryBuilder.prepare();
            List<ProfilePicturesTable> profileTables = query(preparedQuery);
            table = profileTables.size() > 0 ? profileTables.get(0) : null;
        } catch (SQLException e) {
        }
        return table;
    }
}
