package com.symelia.ott.utils.data_base;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * To work with data entities, instructions have been added to easily access this entity.
 */
public final class DBFavoritesCursor extends Cursor<DBFavorites> {

    private static final DBFavorites_.DBFavoritesIdGetter ID_GETTER = DBFavorites_.__ID_GETTER;

    public DBFavoritesCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
        super(tx, cursorHandle, DBFavorites_.__INSTANCE, boxStoreForEntities);
    }

    @Override
    public long getId(DBFavorites entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(DBFavorites entity) {
        // Only the id is stored for this entity, so every value slot passes id 0 and the put just
        // assigns or keeps the id.
        long __assignedId = collect004000(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                0, 0,
                0, 0,
                0, 0,
                0, 0);

        // Setting the id on the entity makes the next put of it update instead of insert.
        entity.setId(__assignedId);

        return __assignedId;
    }


    static final class Factory implements CursorFactory<DBFavorites> {
        @Override
        public Cursor<DBFavorites> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DBFavoritesCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
