package com.welrera.xmsg;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Objects;

/**
 * One received message: a row of the messages table, and a child {from, time, txt} in Firebase,
 * whose key is its id. The time is in seconds and is stored in the date column.
 */
@Entity(tableName = "messages")
public class Message {
    @PrimaryKey
    @NonNull
    public String id = "";
    public String from;
    @ColumnInfo(name = "date")
    public long time;
    public String txt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public long getTime() {
        return time;
    }

    public String getTxt() {
        return txt;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Message)) return false;
        Message m = (Message) o;
        return id.equals(m.id) && time == m.time && Objects.equals(from, m.from) && Objects.equals(txt, m.txt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, from, time, txt);
    }
}
