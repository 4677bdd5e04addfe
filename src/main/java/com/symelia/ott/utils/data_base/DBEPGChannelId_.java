/*
 * Describes DBEPGChannelId to ObjectBox, an entity whose only property is its id. The static
 * fields build one shared instance whose getters only return these constants: the model id, the
 * entity and database names, the property array, the id getter, and the factory that makes
 * DBEPGChannelIdCursor. That cursor's put writes no property values at all, so a stored object
 * holds nothing but its assigned id.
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
public final class DBEPGChannelId_ implements EntityInfo<DBEPGChannelId> {

    @SuppressWarnings("unchecked")
    public static final Class<DBEPGChannelId> __ENTITY_CLASS = DBEPGChannelId.class;

    public static final String __ENTITY_NAME = "DBEPGChannelId";

    public static final String __DB_NAME = "DBEPGChannelId";

    /**
     * Entity id in the store model, distinct from the ids 2, 3 and 5 used by DBChannelIcons,
     * DBChannelsSettings and DBEPG.
     */
    public static final int __ENTITY_ID = 6;

    public static final CursorFactory<DBEPGChannelId> __CURSOR_FACTORY = new DBEPGChannelIdCursor.Factory();

    static final DBEPGChannelIdIdGetter __ID_GETTER = new DBEPGChannelIdIdGetter();

    /**
     * Declared before id because the Property takes it as owner, and static fields are set from
     * top to bottom.
     */
    public final static DBEPGChannelId_ __INSTANCE = new DBEPGChannelId_();


    /**
     * Ordinal 0 and property id 1; the flag true marks it as the id property.
     */
    public static final Property<DBEPGChannelId> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    // Must follow the property declarations so the array is filled with initialized values
    public static final Property<DBEPGChannelId>[] __ALL_PROPERTIES = new Property[]{
            id
    };

    /**
     * The same object as id, returned by getIdProperty.
     */
    public static final Property<DBEPGChannelId> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    @Override
    public Property<DBEPGChannelId>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<DBEPGChannelId> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Class<DBEPGChannelId> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public IdGetter<DBEPGChannelId> getIdGetter() {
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
    public CursorFactory<DBEPGChannelId> getCursorFactory() {
        return __CURSOR_FACTORY;
    }


    /**
     * Reads the id from the entity and backs DBEPGChannelIdCursor.getId.
     */
    static final class DBEPGChannelIdIdGetter implements IdGetter<DBEPGChannelId> {
        @Override
        public long getId(DBEPGChannelId object) {
            return object.getId();
        }
    }


}
