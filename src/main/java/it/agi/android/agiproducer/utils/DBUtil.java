/*
 * Builds the Room database once from init and gives out its two DAOs through a static instance.
 */
package it.agi.android.agiproducer.utils;

import android.content.Context;

import androidx.room.Room;

import it.agi.android.agiproducer.daos.MailDao;
import it.agi.android.agiproducer.daos.ReadDao;

public class DBUtil {

    private static final String DATABASE_NAME = "agiproducer.db";

    private static DBUtil instance;

    private AppDatabase database;

    public static void init(Context context) {
        instance = new DBUtil(context);
    }

    public static DBUtil getInstance() {
        return instance;
    }

    private DBUtil(Context context) {
        // Lets the DAOs run on the main thread, as MailActivity's direct find, insert and update
        // calls do.
        database = Room.databaseBuilder(context, AppDatabase.class, DATABASE_NAME)
                .allowMainThreadQueries()
                .build();
    }

    public ReadDao readDao() {
        return database.readDao();
    }

    public MailDao mailDao() {
        return database.mailDao();
    }
}
