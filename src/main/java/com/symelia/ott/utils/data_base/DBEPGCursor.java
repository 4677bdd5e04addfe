/*
 * Writes DBEPG objects into the ObjectBox store. DBEPG_ supplies the Factory that builds this
 * cursor per transaction and the property ids put uses. put gathers the title, description, start
 * and end times and channel id into one native call, then stores the returned id on the entity.
 */
package com.symelia.ott.utils.data_base;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * To work with data entities, instructions have been added to easily access this entity.
 */
public final class DBEPGCursor extends Cursor<DBEPG> {

    private static final DBEPG_.DBEPGIdGetter ID_GETTER = DBEPG_.__ID_GETTER;


    private final static int __ID_channelId = DBEPG_.channelId.id;
    private final static int __ID_timeStart = DBEPG_.timeStart.id;
    private final static int __ID_timeEnd = DBEPG_.timeEnd.id;
    private final static int __ID_title = DBEPG_.title.id;
    private final static int __ID_description = DBEPG_.description.id;

    public DBEPGCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
        super(tx, cursorHandle, DBEPG_.__INSTANCE, boxStoreForEntities);
    }

    @Override
    public long getId(DBEPG entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(DBEPG entity) {
        String title = entity.getTitle();
        // A null string keeps the property id at 0, which marks the slot unused, so a missing
        // title or description is left out of the record.
        int __id5 = title != null ? __ID_title : 0;
        String description = entity.getDescription();
        int __id6 = description != null ? __ID_description : 0;

        // Slot layout is three strings, one byte array, three longs, three ints, one float and one
        // double. The int channelId goes into a long slot beside the two times, and the third
        // string slot, the byte array and all later slots stay zero.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id5, title,
                __id6, description,
                0, null,
                0, null,
                __ID_timeStart, entity.getTimeStart(),
                __ID_timeEnd, entity.getTimeEnd(),
                __ID_channelId, entity.getChannelId(),
                0, 0,
                0, 0,
                0, 0,
                0, 0.0F,
                0, 0.0);

        // Written back so the object carries the id the store chose and later puts target the same
        // record.
        entity.setId(__assignedId);

        return __assignedId;
    }


    static final class Factory implements CursorFactory<DBEPG> {
        @Override
        public Cursor<DBEPG> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DBEPGCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
