/*
 * Describes the DBEPG entity to ObjectBox: its model id, its database name, and six properties
 * (id, channelId, timeStart, timeEnd, title, description) that queries can filter on. The static
 * fields build one shared instance whose getters only return these constants. DBEPGCursor reads
 * its property ids and its id getter from here, so its put and this property list must stay in
 * step.
 */
package com.symelia.ott.utils.data_base;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Contains static references to properties and additional information about the entity.
 * All properties are required to perform searches on them in queries.
 */
public final class DBEPG_ implements EntityInfo<DBEPG> {

    @SuppressWarnings("unchecked")
    public static final Class<DBEPG> __ENTITY_CLASS = DBEPG.class;

    public static final String __ENTITY_NAME = "DBEPG";

    public static final String __DB_NAME = "DBEPG";

    /**
     * Entity id in the store model, distinct from the ids 2, 3 and 6 used by DBChannelIcons,
     * DBChannelsSettings and DBEPGChannelId.
     */
    public static final int __ENTITY_ID = 5;

    public static final CursorFactory<DBEPG> __CURSOR_FACTORY = new DBEPGCursor.Factory();

    static final DBEPGIdGetter __ID_GETTER = new DBEPGIdGetter();

    /**
     * Must precede the Property fields, which take it as owner; static fields are set in order, so
     * a later declaration would pass null to them.
     */
    public final static DBEPG_ __INSTANCE = new DBEPG_();


    /**
     * Arguments are the ordinal (the position in __ALL_PROPERTIES), the property id, the Java
     * type, the name, the id flag and the database name.
     */
    public static final Property<DBEPG> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Declared as int, although DBEPGCursor writes it through a long slot.
     */
    public static final Property<DBEPG> channelId = new Property<>(__INSTANCE, 1, 2, int.class, "channelId");

    public static final Property<DBEPG> timeStart = new Property<>(__INSTANCE, 2, 3, long.class, "timeStart");

    public static final Property<DBEPG> timeEnd = new Property<>(__INSTANCE, 3, 4, long.class, "timeEnd");

    /**
     * The cursor writes this only when the title is not null, and description follows the same
     * rule.
     */
    public static final Property<DBEPG> title = new Property<>(__INSTANCE, 4, 5, String.class, "title");

    public static final Property<DBEPG> description = new Property<>(__INSTANCE, 5, 6, String.class, "description");

    // Must follow the property declarations so the array is filled with initialized values
    public static final Property<DBEPG>[] __ALL_PROPERTIES = new Property[]{
            id,
            channelId,
            timeStart,
            timeEnd,
            title,
            description
    };

    /**
     * The same object as id, returned by getIdProperty.
     */
    public static final Property<DBEPG> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    @Override
    public Property<DBEPG>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<DBEPG> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Class<DBEPG> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public IdGetter<DBEPG> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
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
    public CursorFactory<DBEPG> getCursorFactory() {
        return __CURSOR_FACTORY;
    }


    /**
     * Returns the id held by the entity and backs DBEPGCursor.getId.
     */
    static final class DBEPGIdGetter implements IdGetter<DBEPG> {
        @Override
        public long getId(DBEPG object) {
            return object.getId();
        }
    }


}
