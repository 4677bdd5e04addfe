/*
 * Writes DBChannelsSettings objects into the ObjectBox store. DBChannelsSettings_ supplies the
 * Factory that builds this cursor for each transaction. put turns the AspectRatio into an int
 * through the entity's own converter and sends it with the id in one native call. It then stores
 * the returned id on the entity, so a later put of the same object targets the same record.
 */
package com.symelia.ott.utils.data_base;

import com.symelia.ott.player.AspectRatio;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * To work with data entities, instructions have been added to easily access this entity.
 */
public final class DBChannelsSettingsCursor extends Cursor<DBChannelsSettings> {
    /**
     * Used only by put, and only for a non-null ratio.
     */
    private final DBChannelsSettings.AspectRatioConverter ratioConverter = new DBChannelsSettings.AspectRatioConverter();

    private static final DBChannelsSettings_.DBChannelsSettingsIdGetter ID_GETTER = DBChannelsSettings_.__ID_GETTER;


    private final static int __ID_ratio = DBChannelsSettings_.ratio.id;

    public DBChannelsSettingsCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
        super(tx, cursorHandle, DBChannelsSettings_.__INSTANCE, boxStoreForEntities);
    }

    @Override
    public long getId(DBChannelsSettings entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(DBChannelsSettings entity) {
        AspectRatio ratio = entity.ratio;
        // With a null ratio the property id stays 0, which marks the slot unused, so nothing is
        // written for it and the converter is skipped.
        int __id1 = ratio == null ? 0 : __ID_ratio;
        int ratio__tmpEnum = __id1 != 0 ? ratioConverter.convertToDatabaseValue(ratio).intValue() : 0;

        // This call takes four long slots and nothing else; the converted ratio fills the first
        // slot and the other three are zero.
        long __assignedId = collect004000(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id1, ratio__tmpEnum,
                0, 0,
                0, 0,
                0, 0);

        entity.setId(__assignedId);

        return __assignedId;
    }


    static final class Factory implements CursorFactory<DBChannelsSettings> {
        @Override
        public Cursor<DBChannelsSettings> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DBChannelsSettingsCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
