/*
 * Room DAO for Read rows: insert or replace, and look up by id.
 */
package it.agi.android.agiproducer.daos;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import it.agi.android.agiproducer.entities.Read;

@Dao
public interface ReadDao {

    /**
     * REPLACE makes inserting an existing id overwrite its row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Read read);

    @Query("SELECT * FROM Read WHERE id = :id")
    Read find(String id);
}
