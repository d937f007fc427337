package com.sydenor.showlightss.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the app's networks and their groups in its own SQLite database, and which network is the
 * current one.
 */
public class ConfigManager extends SQLiteOpenHelper
{
    private static final String DATABASE = "showlights.db";

    private NetworkConfig network;

    public ConfigManager(Context context)
    {
        // Schema version 1; onCreate runs only where the database file does not exist yet.
        super(context, DATABASE, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE network (id INTEGER PRIMARY KEY AUTOINCREMENT, pass_phrase TEXT, "
                + "play_notification INTEGER, group_count INTEGER, last_device_id INTEGER, ttl INTEGER)");
        db.execSQL("CREATE TABLE device_group (network_id INTEGER, group_id INTEGER, name TEXT, "
                + "PRIMARY KEY (network_id, group_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /** Returns the current network, or null before one is selected or saved. */
    public NetworkConfig getNetwork()
    {
        return network;
    }

    /** Makes the stored network with this ID the current one; none where it is not stored. */
    public void selectNetwork(int id)
    {
        // Cleared first, so an ID with no row leaves no network selected rather than the one
        // before.
        network = null;
        Cursor cursor = getReadableDatabase().query("network", null, "id = ?", new String[] { String.valueOf(id) },
                null, null, null);
        try
        {
            // The ID is the primary key, so at most one row matches.
            if (cursor.moveToFirst())
            {
                network = new NetworkConfig();
                network.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                network.setPassPhrase(cursor.getString(cursor.getColumnIndexOrThrow("pass_phrase")));
                // Stored as 0 or 1; any non-zero value reads as true.
                network.setPlayNotification(cursor.getInt(cursor.getColumnIndexOrThrow("play_notification")) != 0);
                network.setGroupCount(cursor.getInt(cursor.getColumnIndexOrThrow("group_count")));
                network.setLastDeviceId(cursor.getInt(cursor.getColumnIndexOrThrow("last_device_id")));
                network.setTtl(cursor.getInt(cursor.getColumnIndexOrThrow("ttl")));
            }
        }
        finally
        {
            // In finally, so the cursor is closed even where getColumnIndexOrThrow throws on a
            // missing column.
            cursor.close();
        }
    }

    /** Reads the current network again from the database. */
    public void refresh()
    {
        if (network != null)
        {
            // Where the row has been deleted since, this leaves no network selected.
            selectNetwork(network.getId());
        }
    }

    /**
     * Inserts a new network or updates a stored one.
     *
     * @param select whether the network becomes the current one.
     */
    public void saveNetwork(NetworkConfig config, boolean select)
    {
        ContentValues values = new ContentValues();
        values.put("pass_phrase", config.getPassPhrase());
        values.put("play_notification", config.isPlayNotification() ? 1 : 0);
        values.put("group_count", config.getGroupCount());
        values.put("last_device_id", config.getLastDeviceId());
        values.put("ttl", config.getTtl());

        SQLiteDatabase db = getWritableDatabase();
        // An ID of INVALID_ID means the config has never been stored. After the insert it holds
        // its row ID, so the next save updates that row.
        if (config.getId() == NetworkConfig.INVALID_ID)
        {
            // insertOrThrow throws on failure rather than returning -1, so the config never takes
            // -1 from here.
            config.setId((int) db.insertOrThrow("network", null, values));
        }
        else
        {
            // An ID with no row updates nothing and inserts nothing.
            db.update("network", values, "id = ?", new String[] { String.valueOf(config.getId()) });
        }
        if (select)
        {
            // The caller's object itself becomes current, so later changes to it show through
            // getNetwork.
            network = config;
        }
    }

    /**
     * Stores a group of the current network.
     *
     * @param replace whether a stored group with the same ID takes the new name; otherwise it stays.
     */
    public void saveGroup(DeviceGroup group, boolean replace)
    {
        ContentValues values = new ContentValues();
        // A network must be current. Groups are keyed by its ID together with the group ID.
        values.put("network_id", network.getId());
        values.put("group_id", group.getId());
        values.put("name", group.getName());
        // (network_id, group_id) is the primary key, so saving the same group again either
        // overwrites the name or is dropped without error.
        getWritableDatabase().insertWithOnConflict("device_group", null, values,
                replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
    }
}
