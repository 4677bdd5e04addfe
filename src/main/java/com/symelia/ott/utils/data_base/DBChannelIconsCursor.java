/*
 * Writes DBChannelIcons objects into an ObjectBox store. DBChannelIcons_ hands out the Factory
 * below, which builds this cursor for a transaction. put turns the Bitmap icon into bytes with
 * BitmapConverter, sends it and the tag to the store in one native call, and writes the id the
 * store returns back onto the entity.
 */
package com.symelia.ott.utils.data_base;

import android.graphics.Bitmap;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * To work with data entities, instructions have been added to easily access this entity.
 */
public final class DBChannelIconsCursor extends Cursor<DBChannelIcons> {

    /**
     * Used only by put, and only when the icon is not null.
     */
    private final BitmapConverter iconConverter = new BitmapConverter();

    private static final DBChannelIcons_.DBChannelIconsIdGetter ID_GETTER = DBChannelIcons_.__ID_GETTER;


    private final static int __ID_tag = DBChannelIcons_.tag.id;
    private final static int __ID_icon = DBChannelIcons_.icon.id;

    public DBChannelIconsCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
        super(tx, cursorHandle, DBChannelIcons_.__INSTANCE, boxStoreForEntities);
    }

    @Override
    public long getId(DBChannelIcons entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(DBChannelIcons entity) {
        Bitmap icon = entity.icon;
        // A zero property id marks the byte-array slot as unused, so a null icon is left out of
        // the record and the converter is never called with null.
        int __id2 = icon == null ? 0 : __ID_icon;
        byte[] icon__tmpBytes = __id2 != 0 ? iconConverter.convertToDatabaseValue(icon) : null;

        // Slots run three strings, one byte array, three longs, three ints, one float and one
        // double; the int tag fills the first long slot and all other slots are zero.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null,
                __id2, icon__tmpBytes,
                __ID_tag, entity.getTag(), 0, 0L, 0, 0L,
                0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);

        entity.setId(__assignedId);

        return __assignedId;
    }


    static final class Factory implements CursorFactory<DBChannelIcons> {
        @Override
        public Cursor<DBChannelIcons> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DBChannelIconsCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
