package com.prisara.backgroundsync;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

    /**
     * Registers both entities against the model below. Each one needs a matching entity entry
     * there.
     */
    public static BoxStoreBuilder builder()
    {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(PunchGA_.__INSTANCE);
        builder.entity(Punch_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel()
    {
        ModelBuilder modelBuilder = new ModelBuilder();

        // Must repeat the highest entity id and its uid, which here is the pair given to PunchGA.
        modelBuilder.lastEntityId(2, 68715084014407523L);
        // No indexes or relations exist, so both stay at zero.
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(0, 0L);

        buildEntityPunchGA(modelBuilder);
        buildEntityPunch(modelBuilder);

        return modelBuilder.build();
    }

    private static void buildEntityPunchGA(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("PunchGA");
        // lastPropertyId repeats the pair of the highest property, timedOut with id 6.
        entityBuilder.id(2, 68715084014407523L).lastPropertyId(6, 5807951603001372768L);

        entityBuilder.flags(1);

        // Type codes follow the Java field types: 6 for every long, 9 for String, 5 for int and 1
        // for boolean.
        entityBuilder.property("gaId", 6).id(1, 7680962248930684793L)
                .flags(1);
        entityBuilder.property("event", 9).id(2, 2861114888375663973L);

        entityBuilder.property("duration", 6).id(3, 3465685339385324235L)
                .flags(4);
        entityBuilder.property("createdAt", 6).id(4, 2485564353080814014L)
                .flags(4);
        entityBuilder.property("message", 9).id(5, 6009876545452972510L);
        entityBuilder.property("timedOut", 1).id(6, 5807951603001372768L)
                .flags(4);
        entityBuilder.entityDone();
    }
    private static void buildEntityPunch(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Punch");
        // The highest property is duration with id 6. It is listed first but numbered last, so
        // lastPropertyId repeats its pair.
        entityBuilder.id(1, 1194654512480972481L).lastPropertyId(6, 1548623014503155858L);

        entityBuilder.flags(1);

        // Stored data is matched against these ids and uids, so keep them unchanged when editing
        // the model.
        entityBuilder.property("punchID", 6).id(1, 6246952884495027192L)
                .flags(1);

        entityBuilder.property("duration", 6).id(6, 1548623014503155858L)
                .flags(4);
        entityBuilder.property("punch", 9).id(2, 173399167481067449L);


        entityBuilder.property("statusCode", 5).id(3, 8719133834763136700L)
                .flags(4);
        entityBuilder.property("tries", 5).id(4, 7837725482725207705L)
                .flags(4);
        entityBuilder.property("createdAt", 6).id(5, 853023609631323499L)
                .flags(4);

        entityBuilder.entityDone();

    }
}
