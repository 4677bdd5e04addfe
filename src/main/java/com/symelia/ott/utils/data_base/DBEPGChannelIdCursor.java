package com.symelia.ott.utils.data_base;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * To work with data entities, instructions have been added to easily access this entity.
 */
public final class DBEPGChannelIdCursor extends Cursor<DBEPGChannelId> {

    private static final DBEPGChannelId_.DBEPGChannelIdIdGetter ID_GETTER = DBEPGChannelId_.__ID_GETTER;

    public DBEPGChannelIdCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
        super(tx, cursorHandle, DBEPGChannelId_.__INSTANCE, boxStoreForEntities);
    }

    @Override
    public long getId(DBEPGChannelId entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(DBEPGChannelId entity) {
        // The entity has no stored property besides its id, so every slot passes id 0 and the put
        // only creates or keeps the id.
        long __assignedId = collect004000(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                0, 0,
                0, 0,
                0, 0,
                0, 0);

        // Writing the id back lets a second put of this object reuse it instead of adding another.
        entity.setId(__assignedId);

        return __assignedId;
    }


    static final class Factory implements CursorFactory<DBEPGChannelId> {
        @Override
        public Cursor<DBEPGChannelId> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DBEPGChannelIdCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
