/*
 * Writes a PunchGA into the store in a single collect call, passing each field with its property
 * id from PunchGA_, and then sets the object's gaId to the id the store returns. The Factory lets
 * the store create this cursor through PunchGA_.__CURSOR_FACTORY. event and message start as empty
 * strings, so they are only skipped if a caller sets them to null.
 */
package com.prisara.backgroundsync;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for entity "PunchGA"
 */
@SuppressWarnings("all")
public final class PunchGACursor extends Cursor<PunchGA> {

    static final class Factory implements CursorFactory<PunchGA> {
        @Override
        public Cursor<PunchGA> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new PunchGACursor(tx, cursor, boxStore);
        }
    }

    /**
     * Gives the base cursor the current gaId, where 0 means the object has not been stored yet.
     */
    private static final PunchGA_.PunchGAIdGetter ID_GETTER = PunchGA_.__ID_GETTER;

    /**
     * Property ids are read from PunchGA_ once when the class loads, so both classes must agree on
     * them.
     */
    private final static int __ID_event = PunchGA_.event.id;
    private final static int __ID_duration = PunchGA_.duration.id;
    private final static int __ID_createdAt = PunchGA_.createdAt.id;
    private final static int __ID_message = PunchGA_.message.id;
    private final static int __ID_timedOut = PunchGA_.timedOut.id;

    public PunchGACursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, PunchGA_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(PunchGA entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(PunchGA entity) {
        String event = entity.event;
        int __id2 = event != null ? __ID_event : 0;
        String message = entity.message;
        // Each null string gets id 0 and has no value written, which is how the other empty slots
        // are passed too.
        int __id5 = message != null ? __ID_message : 0;

        // The two strings take the first string slots, and the numeric id-value pairs follow the
        // empty third string and byte-array slots.
        long __assignedId = collect313311(cursor, entity.gaId, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id2, event, __id5, message,
                0, null, 0, null, __ID_duration,
                entity.duration, __ID_createdAt, entity.createdAt,
                __ID_timedOut,entity.timedOut ? 1 : 0,
                0, 0, 0,0, 0, 0,
                0, 0.0F, 0, 0.0);
        // A PunchGA put with gaId 0 comes back holding the id it was stored under.
        entity.gaId = __assignedId;
        return __assignedId;
    }
}
