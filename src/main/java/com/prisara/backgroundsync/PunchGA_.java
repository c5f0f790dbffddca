/*
 * Describes the PunchGA entity to ObjectBox: its name, its entity id 2, a Property object for each
 * field to use in queries, the id getter and the cursor factory. DBSingleton builds its PunchGA
 * queries from these Property fields, and MyObjectBox registers __INSTANCE. Static fields are set
 * up in the order they are declared, so __INSTANCE has to exist before the properties that refer
 * to it.
 */
package com.prisara.backgroundsync;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "PunchGA".
 */
public final class PunchGA_ implements EntityInfo<PunchGA> {

    public final static String __DB_NAME = "PunchGA";

    /**
     * Has to equal the entity id given in MyObjectBox.buildEntityPunchGA.
     */
    public static final int __ENTITY_ID = 2;

    public final static String __ENTITY_NAME = "PunchGA";

    public final static Class<PunchGA> __ENTITY_CLASS = PunchGA.class;

    /**
     * Declared before __INSTANCE, so it already exists when getCursorFactory is called on that
     * instance.
     */
    public final static CursorFactory<PunchGA> __CURSOR_FACTORY = new PunchGACursor.Factory();

    static final PunchGAIdGetter __ID_GETTER = new PunchGAIdGetter();

    /**
     * Set before the Property fields below, which pass it in; if it were declared after them, they
     * would receive null.
     */
    public final static PunchGA_ __INSTANCE = new PunchGA_();

    /**
     * The arguments are ordinal 0 and property id 1, and true marks it as the id property; the id
     * must match the one in MyObjectBox.
     */
    public static final Property<PunchGA> gaId = new Property<>(__INSTANCE, 0, 1, long.class, "gaId", true, "gaId");

    /**
     * Here the ordinal is one less than the property id in each case, for example event has
     * ordinal 1 and id 2.
     */
    public static final Property<PunchGA> event = new Property<>(__INSTANCE, 1, 2, String.class, "event");
    public static final Property<PunchGA> duration = new Property<>(__INSTANCE, 2, 3, long.class, "duration");
    public static final Property<PunchGA> createdAt = new Property<>(__INSTANCE, 3, 4, long.class, "createdAt");
    public static final Property<PunchGA> message = new Property<>(__INSTANCE, 4, 5, String.class, "message");
    public static final Property<PunchGA> timedOut = new Property<>(__INSTANCE, 5, 6, boolean.class, "timedOut");

    public static final Property<PunchGA>[] __ALL_PROPERTIES;

    public static final Property<PunchGA> __ID_PROPERTY = gaId;

    static {
        // Keeps the ordinal order, so each property sits at its own ordinal: gaId at 0 and
        // timedOut at 5.
        __ALL_PROPERTIES = new Property[]{
            gaId,
            event,
            duration,
            createdAt,
            message,
            timedOut
        };
    }

    @Override
    public Class<PunchGA> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public Property<PunchGA>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<PunchGA> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<PunchGA> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<PunchGA> getCursorFactory() {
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
     * Used by PunchGACursor.getId to read gaId without reflection.
     */
    static final class PunchGAIdGetter implements IdGetter<PunchGA> {
        @Override
        public long getId(PunchGA entity) {
            return entity.gaId;
        }
    }
}
