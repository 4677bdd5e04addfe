/*
 * Writes DBIcons entities into the store: put gathers the tag and the icon, which BitmapConverter
 * turns into bytes, into one collect call, then stores the returned id back on the entity.
 * Instances come from Factory, which DBIcons_ exposes as its cursor factory.
 */
package com.symelia.ott.utils.data_base;

import android.graphics.Bitmap;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor implementation for "DBIcons".
 *
 * @see io.objectbox.Cursor
 */
@SuppressWarnings("unused")
public final class DBIconsCursor extends Cursor<DBIcons> {

    private static final DBIcons_.DBIconsIdGetter ID_GETTER = DBIcons_.__ID_GETTER;
    // Converters
    private final BitmapConverter iconConverter = new BitmapConverter();
    // Properties
    private static final int __ID_tag = DBIcons_.tag.id;
    private static final int __ID_icon = DBIcons_.icon.id;

    public DBIconsCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DBIcons_.__INSTANCE, boxStore);
    }

    /**
     * @return value of the single id property
     */
    @Override
    public final long getId(DBIcons entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * @return inserted entity's assigned ID
     */
    @Override
    public final long put(DBIcons entity) {
        long id = entity.getId();

        String tag = entity.getTag();
        // A zero property id marks the slot as unused, the same way the unused trailing slots
        // below are zeroed, so a null tag is passed as absent.
        int __id1 = tag != null ? __ID_tag : 0;
        Bitmap icon = entity.icon;
        // The converter runs only when __id2 is non-zero, so a null Bitmap never reaches
        // convertToDatabaseValue.
        int __id2 = icon != null ? __ID_icon : 0;

        // The entity's current id goes in and the id from collect comes out; only the first string
        // slot and the first byte-array slot carry data, while every long, int, float and double
        // slot stays zero.
        id = collect313311(cursor, id, 3,
                __id1, tag, 0, null, 0, null,
                __id2, __id2 != 0 ? iconConverter.convertToDatabaseValue(icon) : null,
                0, 0L, 0, 0L, 0, 0L,
                0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0);

        entity.setId(id);
        return id;
    }

    /**
     * A factory to create DBIconsCursor instances
     */
    static final class Factory implements CursorFactory<DBIcons> {
        @Override
        public Cursor<DBIcons> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new DBIconsCursor(tx, cursor, boxStore);
        }
    }
}
