/*
 * Keeps one shared ObjectBox store for queued Punch records and PunchGA analytics records, opened
 * lazily by getInstance with the application context. Writes go through runInTxAsync, so callers
 * learn the outcome only through a TxCallback, while reads run synchronously on the calling
 * thread. Successful Punch saves and deletes, but not analytics writes, call the single registered
 * DBListener after commit. The sendable and error-state queries compare statusCode and tries
 * against constants from BackgroundSyncReceiver.
 */
package com.prisara.backgroundsync;

import com.prisara.paychextlo.PaychexApplication;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.TxCallback;
import io.objectbox.query.QueryBuilder;

import java.util.List;

import javax.annotation.Nullable;

/**
 * DB Singleton
 */

public class DBSingleton {

    public static String TAG = "PxObjectBox";
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DBSingleton instance;
    private BoxStore boxStore;
    /**
     * Holds at most one listener; setListener replaces the previous one, and null turns
     * notification off.
     */
    private DBListener listener;

    protected DBSingleton()  {
        // Opens the store right away, so the first getInstance call pays the cost of opening the
        // database.
        this.boxStore = MyObjectBox.builder().androidContext(PaychexApplication.getInstance()).build();
    }

    /**
     * Returns the Punch box, not the BoxStore; every Punch read and write goes through it.
     */
    public Box<Punch> getStore() {
        return boxStore.boxFor(Punch.class);
    }

    public void setListener(DBListener listener) {
        this.listener = listener;
    }

    /**
     * From save and delete this runs on the async transaction thread once the transaction has
     * committed, so a listener's read sees the change.
     */
    private void notifyChange() {
        if(listener != null){
            listener.onDataChange();
        }
    }

    public void save(final Punch punch, TxCallback callback) {
        boxStore.runInTxAsync(new Runnable() {
            @Override
            public void run() {
                // A Punch whose punchID is 0 is inserted, and PunchCursor.put writes the new id
                // back onto the object.
                getStore().put(punch);
            }
        }, notifyingAfterCommit(callback));

    }

    public void delete(TxCallback callback) {
        // Passes -1 so that every Punch is removed.
        delete(-1, callback);
    }

    public void delete(final long punchId, TxCallback callback) {
        boxStore.runInTxAsync(new Runnable() {
            @Override
            public void run() {

                // -1 means all, so a Punch stored under id -1 cannot be removed on its own.
                if (punchId == -1) {
                    getStore().query().build().remove();
                } else {
                    List<Punch> punchList = getStore().query().equal(Punch_.punchID, punchId).build().find();
                    if (punchList.size() > 0) {
                        getStore().remove(punchId);
                    } else {
                        // Throwing aborts the transaction, so the error reaches the callback and
                        // notifyChange is skipped.
                        throw new Error("");
                    }
                }
            }
        }, notifyingAfterCommit(callback));
    }

    /**
     * Tells the listener once a transaction has committed, then hands on to the caller's callback,
     * which may be null.
     */
    private TxCallback notifyingAfterCommit(final TxCallback callback) {
        return new TxCallback() {
            @Override
            public void txFinished(@Nullable Object result, @Nullable Throwable error) {
                // Notifies only on success, so a failed delete never tells the listener.
                if (error == null) notifyChange();
                if (callback != null) callback.txFinished(result, error);
            }
        };
    }

    public List<PunchGA> getPendingAnalytics() {
        QueryBuilder<PunchGA> query = boxStore.boxFor(PunchGA.class).query();
        query.orderDesc(PunchGA_.createdAt);
        // Offset 0 and limit 10 give the ten newest records by createdAt.
        return query.build().find(0,10);
    }

    /**
     * Unlike save, it neither notifies the listener nor tells the caller when the write finishes.
     */
    public void saveAnalytics(final PunchGA punchGA) {
        boxStore.runInTxAsync(new Runnable() {
            @Override
            public void run() {
                boxStore.boxFor(PunchGA.class).put(punchGA);
            }
        }, new TxCallback<Void>() {
            @Override
            public void txFinished(@Nullable Void result, @Nullable Throwable error) {

            }
        });
    }

    /**
     * The caller's callback is passed straight through, so the listener is not told about
     * analytics deletes.
     */
    public void deleteAnalytics(final long gaId, TxCallback callback) {
        boxStore.runInTxAsync(new Runnable() {
            @Override
            public void run() {

                List<PunchGA> punchGAList = boxStore.boxFor(PunchGA.class).query().equal(PunchGA_.gaId,gaId).build().find();
                if (punchGAList.size() > 0) {
                    boxStore.boxFor(PunchGA.class).remove(gaId);
                } else {
                    throw new Error("");
                }
            }
        }, callback);
    }

    public List<Punch> find() {
        // -1 skips the id filter, so every Punch is returned.
        return find(-1);
    }

    public List<Punch> find(long punchId) {
        QueryBuilder<Punch> query = getStore().query();
        if (punchId != -1) {
            query.equal(Punch_.punchID, punchId);
        }
        return query.build().find();
    }

    public List<Punch> findSendable() {
        QueryBuilder<Punch> query = getStore().query();
        query.notEqual(Punch_.statusCode, BackgroundSyncReceiver.ERROR_STATUS); //Don't try to send if unauthorized
        query.less(Punch_.tries, BackgroundSyncReceiver.SUSPENDED_LIMIT); //Never try to send if you failed 10x
        // Both conditions must hold, so a punch is left out if either its status or its try count
        // rules it out.
        return query.build().find();
    }

    public boolean isInErrorState() {
        QueryBuilder<Punch> query = getStore().query();
        query.equal(Punch_.statusCode, BackgroundSyncReceiver.ERROR_STATUS); //Punches rejected as unauthorized
        // Counts the matches rather than loading them, since only a nonzero count is needed.
        long errorCount = query.build().count();
        return errorCount > 0;
    }

    public static DBSingleton getInstance() {
        if (instance == null) {
            instance = new DBSingleton();
        }
        return instance;
    }

    /**
     * onDataChange runs on the async transaction thread, not on the thread that called save or
     * delete.
     */
    public interface DBListener {
        void onDataChange();
    }

}
