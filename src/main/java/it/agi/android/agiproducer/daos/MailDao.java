/*
 * Room DAO for the Mail table: list all, search, find by id, insert and update.
 */
package it.agi.android.agiproducer.daos;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import it.agi.android.agiproducer.entities.Mail;

@Dao
public interface MailDao {

    @Query("SELECT * FROM Mail")
    List<Mail> all();

    /**
     * One pattern is matched against email, title and text. The caller supplies any wildcards, for
     * example "%news%".
     */
    @Query("SELECT * FROM Mail WHERE email LIKE :likePattern OR title LIKE :likePattern OR text LIKE :likePattern")
    List<Mail> search(String likePattern);

    @Query("SELECT * FROM Mail WHERE id = :id")
    Mail find(long id);

    /**
     * Returns the new row id.
     */
    @Insert
    long insert(Mail mail);

    @Update
    void update(Mail mail);
}
