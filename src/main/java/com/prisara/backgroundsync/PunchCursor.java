/*
 * Writes a Punch into the store by passing each field, paired with its property id from Punch_, to
 * the Cursor base class in one collect call and then copying the returned id back onto the object.
 * The Factory lets the store create this cursor from Punch_.__CURSOR_FACTORY.
 */
package com.prisara.backgroundsync;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for entity "Punch"
 */
@SuppressWarnings("all")
public final class PunchCursor extends Cursor<Punch> {

    static final class Factory implements CursorFactory<Punch> {
        @Override
        public Cursor<Punch> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new PunchCursor(tx, cursor, boxStore);
        }
    }

    /**
     * Reads punchID so the base cursor can tell a new object from an existing one.
     */
    private static final Punch_.PunchIdGetter ID_GETTER = Punch_.__ID_GETTER;

    /**
     * These ids are copied from Punch_ once, so put does no lookups per call.
     */
    private final static int __ID_duration = Punch_.duration.id;
    private final static int __ID_punch = Punch_.punch.id;
    private final static int __ID_statusCode = Punch_.statusCode.id;
    private final static int __ID_tries = Punch_.tries.id;
    private final static int __ID_createdAt = Punch_.createdAt.id;

    public PunchCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Punch_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Punch entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(Punch entity) {
        String punch = entity.punch;
        // A null punch string gets id 0, the same id passed for every unused slot, so no value is
        // written for it.
        int __id2 = punch != null ? __ID_punch : 0;

        // The string and byte-array slots come first and are followed by id-value pairs for the
        // numeric fields, and the FIRST and COMPLETE flags are set because this single call
        // carries the whole object.
        long __assignedId = collect313311(cursor, entity.punchID, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id2, punch,
                0, null, 0, null, 0, null, __ID_duration,
                entity.duration, __ID_createdAt,entity.createdAt,
                __ID_statusCode,entity.statusCode,
                __ID_tries, entity.tries, 0,0, 0,0,
                0, 0.0F, 0, 0.0);
        // Copies the id back, so a Punch saved with punchID 0 leaves the call holding its new id.
        entity.punchID = __assignedId;
        return __assignedId;
    }
}
