/*
 * Room database holding the Mail and Read tables, with a converter that stores string lists as
 * JSON array text.
 */
package it.agi.android.agiproducer.utils;

import android.util.Log;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import it.agi.android.agiproducer.daos.MailDao;
import it.agi.android.agiproducer.daos.ReadDao;
import it.agi.android.agiproducer.entities.Mail;
import it.agi.android.agiproducer.entities.Read;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

@Database(entities = {Mail.class, Read.class}, version = 1, exportSchema = false)
@TypeConverters({AppDatabase.Converters.class})
public abstract class AppDatabase extends RoomDatabase {

    public abstract ReadDao readDao();

    public abstract MailDao mailDao();

    public static class Converters {

        @TypeConverter
        public static String fromList(ArrayList<String> list) {
            // For example, a list of "a" and "b" becomes ["a","b"].
            return new JSONArray(list).toString();
        }

        @TypeConverter
        public static ArrayList<String> toList(String value) {
            ArrayList<String> list = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (JSONException e) {
                Log.i("AppDatabase", "ERRORE!!! toList: " + e);
            }
            return list;
        }
    }
}
