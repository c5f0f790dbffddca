/*
 * Builds the binary store model for the PunchGA and Punch entities and returns a store builder
 * that has both EntityInfo singletons registered, which DBSingleton then binds to an Android
 * context. Each entity and property gets a numeric id and a second long value, and the ids here
 * must match the ids used in Punch_ and PunchGA_. The last-id calls record the highest id in use,
 * and the entity methods must run before modelBuilder.build().
 */
package com.prisara.backgroundsync;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.EntityFlags;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

public class MyObjectBox {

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

        // Entity id 2 is the highest in use (PunchGA), and the pair matches the one PunchGA's id
        // call passes.
        modelBuilder.lastEntityId(2, 68715084014407523L);
        // Both are zero because neither entity declares an index or a relation.
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(0, 0L);

        buildEntityPunchGA(modelBuilder);
        buildEntityPunch(modelBuilder);

        return modelBuilder.build();
    }

    private static void buildEntityPunchGA(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("PunchGA");
        // lastPropertyId is 6 because timedOut carries the highest property id.
        entityBuilder.id(2, 68715084014407523L).lastPropertyId(6, 5807951603001372768L);

        // Objects are built through the no-argument constructor and then filled field by field.
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        // The ID flag marks gaId as the key that PunchGACursor.put assigns and writes back.
        entityBuilder.property("gaId", PropertyType.Long).id(1, 7680962248930684793L)
                .flags(PropertyFlags.ID);
        entityBuilder.property("event", PropertyType.String).id(2, 2861114888375663973L);

        // The NOT_NULL flag goes on the primitive fields, which can never hold null.
        entityBuilder.property("duration", PropertyType.Long).id(3, 3465685339385324235L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("createdAt", PropertyType.Long).id(4, 2485564353080814014L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("message", PropertyType.String).id(5, 6009876545452972510L);
        entityBuilder.property("timedOut", PropertyType.Bool).id(6, 5807951603001372768L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
    }
    private static void buildEntityPunch(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Punch");
        entityBuilder.id(1, 1194654512480972481L).lastPropertyId(6, 1548623014503155858L);

        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("punchID", PropertyType.Long).id(1, 6246952884495027192L)
                .flags(PropertyFlags.ID);

        // duration has id 6 but comes second, matching its ordinal 1 in Punch_, and 6 is why
        // lastPropertyId is 6.
        entityBuilder.property("duration", PropertyType.Long).id(6, 1548623014503155858L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("punch", PropertyType.String).id(2, 173399167481067449L);


        entityBuilder.property("statusCode", PropertyType.Int).id(3, 8719133834763136700L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("tries", PropertyType.Int).id(4, 7837725482725207705L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("createdAt", PropertyType.Long).id(5, 853023609631323499L)
                .flags(PropertyFlags.NOT_NULL);

        entityBuilder.entityDone();

    }
}
