/*
 * Describes the DBChannelsSettings entity to ObjectBox: its model id, its database name, its id
 * and ratio properties, how to build cursors and how to read ids. The static fields build one
 * shared instance whose getters only return these constants. DBChannelsSettingsCursor takes
 * ratio.id and the id getter from here, so both files must agree on the property layout.
 */
package com.symelia.ott.utils.data_base;

import com.symelia.ott.player.AspectRatio;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Contains static references to properties and additional information about the entity.
 * All properties are required to perform searches on them in queries.
 */
public final class DBChannelsSettings_ implements EntityInfo<DBChannelsSettings> {

    @SuppressWarnings("unchecked")
    public static final Class<DBChannelsSettings> __ENTITY_CLASS = DBChannelsSettings.class;

    public static final String __ENTITY_NAME = "DBChannelsSettings";

    public static final String __DB_NAME = "DBChannelsSettings";

    /**
     * Entity id in the store model, distinct from the ids 2, 5 and 6 used by DBChannelIcons, DBEPG
     * and DBEPGChannelId.
     */
    public static final int __ENTITY_ID = 3;

    public static final CursorFactory<DBChannelsSettings> __CURSOR_FACTORY = new DBChannelsSettingsCursor.Factory();

    static final DBChannelsSettingsIdGetter __ID_GETTER = new DBChannelsSettingsIdGetter();

    /**
     * Must come before the Property fields, which take it as owner; static fields are set in
     * order, so a later declaration would leave it null for them.
     */
    public final static DBChannelsSettings_ __INSTANCE = new DBChannelsSettings_();


    /**
     * Arguments are the ordinal (the position in __ALL_PROPERTIES), the property id, the Java
     * type, the name, the id flag and the database name.
     */
    public static final Property<DBChannelsSettings> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Stored as an int while the entity holds an AspectRatio; the converter class and AspectRatio
     * are named so reads and queries map between the two.
     */
    public static final Property<DBChannelsSettings> ratio = new Property<>(__INSTANCE, 1, 2, int.class, "ratio", false, "ratio", DBChannelsSettings.AspectRatioConverter.class, AspectRatio.class);

    // Must follow the property declarations so the array is filled with initialized values
    public static final Property<DBChannelsSettings>[] __ALL_PROPERTIES = new Property[]{
            id,
            ratio
    };

    public static final Property<DBChannelsSettings> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    @Override
    public Property<DBChannelsSettings>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<DBChannelsSettings> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Class<DBChannelsSettings> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public IdGetter<DBChannelsSettings> getIdGetter() {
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
    public CursorFactory<DBChannelsSettings> getCursorFactory() {
        return __CURSOR_FACTORY;
    }


    /**
     * Returns the id held by the entity and backs the cursor's getId.
     */
    static final class DBChannelsSettingsIdGetter implements IdGetter<DBChannelsSettings> {
        @Override
        public long getId(DBChannelsSettings object) {
            return object.getId();
        }
    }


}
