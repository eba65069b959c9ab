/*
 * Room entity with a string primary key and a long time. ReadDao stores it with
 * replace-on-conflict, so there is one row per id.
 */
package it.agi.android.agiproducer.entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class Read {

    @PrimaryKey
    @NonNull
    private String id;
    private long time;

    public Read(@NonNull String id, long time) {
        this.id = id;
        this.time = time;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public long getTime() {
        return time;
    }
}
