package com.welrera.xmsg;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;

@Database(entities = {Message.class}, exportSchema = false, version = 1)
public abstract class RoomDatabase extends androidx.room.RoomDatabase {
   public abstract Dao msgsDao();

   //single shared instance
   static private volatile RoomDatabase INSTANCE;

   //get the instance
   static RoomDatabase getInstance(final Context context) {
      if (INSTANCE == null) {
         synchronized (RoomDatabase.class) {
            if (INSTANCE == null) {
               //Create database but do not allow operations on the main thread
               INSTANCE = Room.databaseBuilder(context.getApplicationContext(), RoomDatabase.class, "messages_database").build();
            }
         }
      }
      return INSTANCE;
   }
}
