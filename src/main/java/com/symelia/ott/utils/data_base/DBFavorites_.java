/*
 * Describes the DBFavorites entity to ObjectBox: its store name, entity id 4, a single long id
 * property, an id getter and a cursor factory, all kept in static constants that the interface
 * methods return unchanged. The store reaches this metadata through the shared __INSTANCE, which
 * MyObjectBox.builder registers.
 */
package com.symelia.ott.utils.data_base;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class DBFavorites_ implements EntityInfo<DBFavorites> {
    public static final String __DB_NAME = "DBFavorites";
    public static final int __ENTITY_ID = 4;
    public static final String __ENTITY_NAME = "DBFavorites";
    public static final Class<DBFavorites> __ENTITY_CLASS = DBFavorites.class;
    public static final CursorFactory<DBFavorites> __CURSOR_FACTORY = new DBFavoritesCursor.Factory();
    static final DBFavoritesIdGetter __ID_GETTER = new DBFavoritesIdGetter();
    /**
     * __INSTANCE must be created before id, because the Property constructor receives it; static
     * fields initialize top to bottom, so moving this line below id would pass null.
     */
    public static final DBFavorites_ __INSTANCE = new DBFavorites_();
    /**
     * Ordinal 0 and property id 1 match the "id" property declared with id 1 for DBFavorites in
     * MyObjectBox.getModel.
     */
    public static final Property<DBFavorites> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    @SuppressWarnings("unchecked")
    public static final Property<DBFavorites>[] __ALL_PROPERTIES = new Property[]{
            id
    };
    public static final Property<DBFavorites> __ID_PROPERTY = id;

    @Override
    public Class<DBFavorites> getEntityClass() {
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
    public Property<DBFavorites>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<DBFavorites> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<DBFavorites> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<DBFavorites> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    static final class DBFavoritesIdGetter implements IdGetter<DBFavorites> {
        @Override
        public long getId(DBFavorites object) {
            return object.getId();
        }
    }
}
