package com.welrera.xmsg;

import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@androidx.room.Dao
public interface Dao {

    // allowing the insert of the same message multiple times by passing a
    // conflict resolution strategy
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Message message);
    /**
     * Returns only rows strictly newer than the given date.
     */
    @Query("SELECT * FROM messages WHERE date > :date")
    List<Message> getUpdates(long date);
    @Query("DELETE FROM messages")
    void deleteAll();
    @Query("SELECT COUNT(*) FROM messages")
    int getMessagesCount();
    /**
     * Returns the oldest rows by date, at most count of them.
     */
    @Query("SELECT * FROM messages ORDER BY date LIMIT :count")
    List<Message> getMessages(int count);
    /**
     * Returns rows newest first, at most count of them, after skipping offset rows.
     */
    @Query("SELECT * FROM messages ORDER BY date DESC, id DESC LIMIT :count OFFSET :offset")
    List<Message> getMessages(int count, int offset);

}
