/*
 * Describes the Punch entity to ObjectBox: its name, its entity id 1, a Property object for each
 * field, the id getter and the cursor factory. DBSingleton filters its queries through these
 * Property fields, and PunchCursor takes their ids for put. The static fields depend on their
 * declaration order, because each Property is built with __INSTANCE.
 */
package com.prisara.backgroundsync;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Punch".
 */
public final class Punch_ implements EntityInfo<Punch> {

    public final static String __DB_NAME = "Punch";

    /**
     * Has to equal the entity id given in MyObjectBox.buildEntityPunch.
     */
    public static final int __ENTITY_ID = 1;

    public final static String __ENTITY_NAME = "Punch";

    public final static Class<Punch> __ENTITY_CLASS = Punch.class;

    public final static CursorFactory<Punch> __CURSOR_FACTORY = new PunchCursor.Factory();

    static final PunchIdGetter __ID_GETTER = new PunchIdGetter();

    /**
     * Declared before the Property fields so they are passed a non-null instance.
     */
    public final static Punch_ __INSTANCE = new Punch_();

    /**
     * Ordinal 0 and property id 1; true marks punchID as the key that DBSingleton.delete and
     * find(long) filter on.
     */
    public static final Property<Punch> punchID = new Property<>(__INSTANCE, 0, 1, long.class, "punchID", true, "punchID");

    /**
     * Ordinal and id differ here: duration has ordinal 1 but property id 6, the same id
     * MyObjectBox gives it.
     */
    public static final Property<Punch> duration = new Property<>(__INSTANCE, 1, 6, long.class, "duration");
    public static final Property<Punch> punch = new Property<>(__INSTANCE, 2, 2, String.class, "punch");
    public static final Property<Punch> statusCode = new Property<>(__INSTANCE, 3, 3, int.class, "statusCode");
    public static final Property<Punch> tries = new Property<>(__INSTANCE, 4, 4, int.class, "tries");
    public static final Property<Punch> createdAt = new Property<>(__INSTANCE, 5, 5, long.class, "createdAt");

    public static final Property<Punch>[] __ALL_PROPERTIES;

    public static final Property<Punch> __ID_PROPERTY = punchID;

    static {
        // The order follows the ordinals, with duration second at ordinal 1.
        __ALL_PROPERTIES = new Property[]{
            punchID,
            duration,
            punch,
            statusCode,
            tries,
            createdAt
        };
    }

    @Override
    public Class<Punch> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public Property<Punch>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Punch> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Punch> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Punch> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    /**
     * Used by PunchCursor.getId to read punchID.
     */
    static final class PunchIdGetter implements IdGetter<Punch> {
        @Override
        public long getId(Punch entity) {
            return entity.punchID;
        }
    }
}
