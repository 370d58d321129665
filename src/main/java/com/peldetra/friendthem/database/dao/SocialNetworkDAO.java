/*
 * Wraps ORMLite's BaseDaoImpl for SocialNetwork rows, adding a read-all, a lookup by owning
 * profile, and a lookup by both social type and profile. Each query logs a SQLException and falls
 * back to an empty list or null, so callers cannot tell an error from no match.
 */
package com.peldetra.friendthem.database.dao;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.peldetra.friendthem.database.entity.ProfileTable;
import com.peldetra.friendthem.database.entity.SocialNetwork;
import com.peldetra.friendthem.fragment.pager.BasePagerFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SocialNetworkDAO extends BaseDaoImpl<SocialNetwork, Integer> {
    public SocialNetworkDAO(Class<SocialNetwork> dataClass) throws SQLException {
        super(dataClass);
    }

    public SocialNetworkDAO(ConnectionSource connectionSource,
                      Class<SocialNetwork> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public SocialNetworkDAO(ConnectionSource connectionSource, DatabaseTableConfig<SocialNetwork> tableConfig)
        throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Returns every row, or an empty list after logging if the query fails.
     */
    public List<SocialNetwork> getAllData(){
        List<SocialNetwork> result;
        try {
            result = queryForAll();
        } catch (SQLException e) {
            Log.e(SocialNetworkDAO.class.getCanonicalName(), "getAllData", e);
            result = new ArrayList<SocialNetwork>();
        }

        return result;
    }

    /**
     * Requires both social_type and profile to match, passing the enum and the ProfileTable object
     * as the compared values. Returns the first match, or null when nothing matches or the query
     * fails; with several rows for one type and user, the one returned follows the database's row
     * order.
     */
    public SocialNetwork getSocialNetworkByType(BasePagerFragment.SocialType socialType, ProfileTable user){
        SocialNetwork result;
        try {
            QueryBuilder<SocialNetwork, Integer> uQb = queryBuilder();
            uQb.where().eq("social_type", socialType).and().eq("profile", user);
            List<SocialNetwork> results = uQb.query();
            result = results.size() > 0 ? results.get(0) : null;
        } catch (SQLException e) {
            Log.e(SocialNetworkDAO.class.getCanonicalName(), "getSocialNetworkByType", e);
            result = null;
        }

        return result;
    }

    /**
     * Returns all rows whose profile column matches user; on failure it logs under the
     * getSocialNetworkByType label and returns an empty list.
     */
    public List<SocialNetwork> getSocialNetworksByUser(ProfileTable user){
        List<SocialNetwork> result;
        try {
            QueryBuilder<SocialNetwork, Integer> uQb = queryBuilder();
            uQb.where().eq("profile", user);
            result = uQb.query();
        } catch (SQLException e) {
            Log.e(SocialNetworkDAO.class.getCanonicalName(), "getSocialNetworkByType", e);
            result = new ArrayList<>();
        }

        return result;
    }

}
