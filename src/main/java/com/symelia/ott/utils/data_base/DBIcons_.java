/*
 * Describes the DBIcons entity to ObjectBox: store name, entity id 1, and three properties, id,
 * tag and icon, plus the id getter and the cursor factory that DBIconsCursor supplies. Everything
 * sits in static constants that the interface methods return, and MyObjectBox.builder registers
 * the shared __INSTANCE.
 */
package com.symelia.ott.utils.data_base;

import android.graphics.Bitmap;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class DBIcons_ implements EntityInfo<DBIcons> {
    public static final String __DB_NAME = "DBIcons";
    public static final int __ENTITY_ID = 1;
    public static final String __ENTITY_NAME = "DBIcons";
    public static final Class<DBIcons> __ENTITY_CLASS = DBIcons.class;
    public static final CursorFactory<DBIcons> __CURSOR_FACTORY = new DBIconsCursor.Factory();
    static final DBIconsIdGetter __ID_GETTER = new DBIconsIdGetter();
    /**
     * Must stay above the Property fields, which are built with __INSTANCE during static
     * initialization and would otherwise get null.
     */
    public static final DBIcons_ __INSTANCE = new DBIcons_();
    public static final Property<DBIcons> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<DBIcons> tag = new Property<>(__INSTANCE, 1, 2, String.class, "tag");
    /**
     * The icon is kept as byte[] but typed as Bitmap, with BitmapConverter named for the
     * conversion; ordinal 2 and id 3 match the "icon" property with id 3 in MyObjectBox.getModel.
     */
    public static final Property<DBIcons> icon = new Property<>(__INSTANCE, 2, 3, byte[].class, "icon", false, "icon", BitmapConverter.class, Bitmap.class);
    @SuppressWarnings("unchecked")
    public static final Property<DBIcons>[] __ALL_PROPERTIES = new Property[]{
            id,
            tag,
            icon
    };
    public static final Property<DBIcons> __ID_PROPERTY = id;

    @Override
    public Class<DBIcons> getEntityClass() {
        return __ENTITY_CLASS;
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
    public Property<DBIcons>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<DBIcons> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<DBIcons> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<DBIcons> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    static final class DBIconsIdGetter implements IdGetter<DBIcons> {
        @Override
        public long getId(DBIcons object) {
            // Used by DBIconsCursor.getId; a null object throws NullPointerException.
            return object.getId();
        }
    }
}
