package com.welrera.xmsg;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Inserts go through one single-thread executor, so they run in submission order.
 */
public class MessagesViewModel extends AndroidViewModel {
    private Dao msgDao;
    private ExecutorService executorService;

    public MessagesViewModel(Application app) {
        super(app);
        msgDao = RoomDatabase.getInstance(app).msgsDao();
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns the page of 50 rows, newest first, at offset cursor + page * 50, so page 2 with
     * cursor 3 starts at 103. Returns null on any failure.
     */
    List<Message> getMsgs(int page, int cursor) {
        try {
            // Waiting on the last submitted insert covers all earlier ones, because the executor
            // runs one at a time. This blocks, so callers stay off the main thread.
            if (lastInsert != null) lastInsert.get();
            return msgDao.getMessages(50, cursor + page * 50);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    int getCount() {
        return msgDao.getMessagesCount();
    }

    /**
     * Returns the numOfUpdates newest rows, newest first: the ones a sync has just saved.
     */
    List<Message> getUpdates(long numOfUpdates) {
        try {
            if (lastInsert != null) lastInsert.get();
            return msgDao.getMessages((int) numOfUpdates, 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Holds only the most recent insert. Each saveMessage replaces it.
     */
    Future<?> lastInsert;

    void saveMessage(Message msg) {
        lastInsert = executorService.submit(() -> {
            msgDao.insert(msg);
        });
    }
}
