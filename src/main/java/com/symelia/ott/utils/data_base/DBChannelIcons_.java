/*
 * Describes the DBChannelIcons entity to ObjectBox: its model id, its database name, its three
 * properties (id, tag, icon), how to build cursors and how to read ids. The static fields build
 * one shared instance whose getters only return these constants. DBChannelIconsCursor reads its
 * property ids and its id getter from here, so a change to a property here also changes what put
 * writes.
 */
package com.symelia.ott.utils.data_base;

import android.graphics.Bitmap;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Contains static references to properties and additional information about the entity.
 * All properties are required to perform searches on them in queries.
 */
public final class DBChannelIcons_ implements EntityInfo<DBChannelIcons> {

    @SuppressWarnings("unchecked")
    public static final Class<DBChannelIcons> __ENTITY_CLASS = DBChannelIcons.class;

    public static final String __ENTITY_NAME = "DBChannelIcons";

    public static final String __DB_NAME = "DBChannelIcons";

    /**
     * Entity id in the store model, distinct from the ids 3, 5 and 6 used by DBChannelsSettings,
     * DBEPG and DBEPGChannelId.
     */
    public static final int __ENTITY_ID = 2;

    public static final CursorFactory<DBChannelIcons> __CURSOR_FACTORY = new DBChannelIconsCursor.Factory();

    static final DBChannelIconsIdGetter __ID_GETTER = new DBChannelIconsIdGetter();

    /**
     * Must be declared before the Property fields, because each Property takes it as owner and
     * static fields are set from top to bottom; declared later, it would still be null when they
     * are built.
     */
    public final static DBChannelIcons_ __INSTANCE = new DBChannelIcons_();


    /**
     * Arguments are the ordinal (the position in __ALL_PROPERTIES), the property id the cursor
     * writes against, the Java type, the name, the id flag and the database name.
     */
    public static final Property<DBChannelIcons> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<DBChannelIcons> tag = new Property<>(__INSTANCE, 1, 2, int.class, "tag");

    /**
     * Stored as byte[] while the entity holds a Bitmap; the last two arguments name
     * BitmapConverter and Bitmap so reads and queries convert between the two.
     */
    public static final Property<DBChannelIcons> icon = new Property<>(__INSTANCE, 2, 3, byte[].class, "icon", false, "icon", BitmapConverter.class, Bitmap.class);

    // Must follow the property declarations so the array is filled with initialized values
    public static final Property<DBChannelIcons>[] __ALL_PROPERTIES = new Property[]{
            id,
            tag,
            icon
    };

    public static final Property<DBChannelIcons> __ID_PROPERTY = id;

    @SuppressWarnings("unchecked")
    @Override
    public Property<DBChannelIcons>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<DBChannelIcons> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Class<DBChannelIcons> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public IdGetter<DBChannelIcons> getIdGetter() {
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
    public CursorFactory<DBChannelIcons> getCursorFactory() {
        return __CURSOR_FACTORY;
    }


    /**
     * Returns the id straight from the entity and backs the cursor's getId.
     */
    static final class DBChannelIconsIdGetter implements IdGetter<DBChannelIcons> {
        @Override
        public long getId(DBChannelIcons object) {
            return object.getId();
        }
    }


}
