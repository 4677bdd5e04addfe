/*
 * Builds the schema of the app's store and returns a BoxStoreBuilder with six entity descriptions
 * registered. builder passes the serialized model from getModel to the builder and then adds each
 * entity's EntityInfo instance; the entity ids and property ids written in getModel must agree
 * with those in the matching underscore classes, for example DBIcons with id 1 and DBFavorites
 * with id 4. Callers finish configuring and build the store themselves.
 */
package com.symelia.ott.utils.data_base;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

/**
 * MyObjectBox builds the ObjectBox model and gives access to a BoxStoreBuilder
 * with all entities of the database registered.
 */
public class MyObjectBox {

    public static BoxStoreBuilder builder() {
        // The model bytes go in first because the builder is constructed from them; the entity
        // registrations below follow.
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(DBEPGChannelId_.__INSTANCE);
        builder.entity(DBFavorites_.__INSTANCE);
        builder.entity(DBEPG_.__INSTANCE);
        builder.entity(DBIcons_.__INSTANCE);
        builder.entity(DBChannelsSettings_.__INSTANCE);
        builder.entity(DBChannelIcons_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // The id 6 and uid repeat those of DBEPGChannelId, the highest-numbered entity, so an
        // added entity needs an id above 6 and this line updated to it.
        modelBuilder.lastEntityId(6, 7033299365837219986L);
        // No indexes or relations are declared, so both of these last ids stay zero.
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(0, 0L);

        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("DBEPGChannelId");
        // Each entity's lastPropertyId repeats the id and uid of its highest property, here its
        // only property "id", with id 1.
        entityBuilder.id(6, 7033299365837219986L).lastPropertyId(1, 5411223509042295823L);
        entityBuilder.property("id", 6).id(1, 5411223509042295823L).flags(129);
        entityBuilder.entityDone();

        entityBuilder = modelBuilder.entity("DBFavorites");
        entityBuilder.id(4, 1542615663460565081L).lastPropertyId(1, 4683721384917838096L);
        entityBuilder.property("id", 6).id(1, 4683721384917838096L).flags(129);
        entityBuilder.entityDone();

        entityBuilder = modelBuilder.entity("DBEPG");
        // DBEPG declares six properties, so its lastPropertyId 6 and uid equal those of
        // "description".
        entityBuilder.id(5, 7059524590111521542L).lastPropertyId(6, 3639177820128254681L)
                .flags(1);
        entityBuilder.property("id", 6).id(1, 5913060306521834310L).flags(129);
        entityBuilder.property("channelId", 5).id(2, 1003402209171995828L).flags(4);
        entityBuilder.property("timeStart", 6).id(3, 4401433932472347788L).flags(4);
        entityBuilder.property("timeEnd", 6).id(4, 8826983369622804294L).flags(4);
        entityBuilder.property("title", 9).id(5, 399681723461778809L);
        entityBuilder.property("description", 9).id(6, 3639177820128254681L);
        entityBuilder.entityDone();

        entityBuilder = modelBuilder.entity("DBIcons");
        entityBuilder.id(1, 3820090446790449222L).lastPropertyId(3, 556142764218996220L)
                .flags(1);
        // The id flag here differs from the other entities' ids, and DBChannelIcons below uses the
        // same value.
        entityBuilder.property("id", 6).id(1, 3745775152365351580L).flags(1);
        entityBuilder.property("tag", 9).id(2, 4502777875113124362L);
        // Same type code as the icon in DBChannelIcons; DBIcons_ exposes this property as byte[]
        // converted from Bitmap.
        entityBuilder.property("icon", 23).id(3, 556142764218996220L);
        entityBuilder.entityDone();

        entityBuilder = modelBuilder.entity("DBChannelsSettings");
        entityBuilder.id(3, 5796886546956716715L).lastPropertyId(2, 7428211992883569000L);
        entityBuilder.property("id", 6).id(1, 4792723136381813892L).flags(129);
        entityBuilder.property("ratio", 5).id(2, 7428211992883569000L).flags(2);
        entityBuilder.entityDone();

        entityBuilder = modelBuilder.entity("DBChannelIcons");
        entityBuilder.id(2, 7923522697476241235L).lastPropertyId(3, 8676981627054916491L)
                .flags(1);
        entityBuilder.property("id", 6).id(1, 7386320871331839530L).flags(1);
        // The tag type code here differs from DBIcons' tag (5 versus 9), so the two tag columns
        // are not interchangeable.
        entityBuilder.property("tag", 5).id(2, 1919225075226899254L).flags(4);
        entityBuilder.property("icon", 23).id(3, 8676981627054916491L);
        entityBuilder.entityDone();

        // build serializes every entity added above into the byte array that builder passes to
        // BoxStoreBuilder.
        return modelBuilder.build();
    }
}
