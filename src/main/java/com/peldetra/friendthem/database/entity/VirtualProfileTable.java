/*
 * Links one ProfileTable row to a String array in the virtual_profile table; the profile is
 * inserted with this row if it has no id yet, and it is reloaded whenever the row is read.
 */
package com.peldetra.friendthem.database.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "virtual_profile")
public class VirtualProfileTable implements Serializable {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private ProfileTable profileTable;
    /**
     * SERIALIZABLE stores the whole array as one Java-serialized blob, so its entries cannot be
     * queried one by one; the getter returns the stored array itself, and edits to it reach the
     * database only on update.
     */
    @DatabaseField(columnName = "virtual_details", dataType = DataType.SERIALIZABLE)
    private String[] virtualDetails;

    public String[] getVirtualDetails() {
        return virtualDetails;
    }

    public void setVirtualDetails(String[] virtualDetails) {
        this.virtualDetails = virtualDetails;
    }

    public ProfileTable getProfileTable() {
        return profileTable;
    }

    public void setProfileTable(ProfileTable profileTable) {
        this.profileTable = profileTable;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
