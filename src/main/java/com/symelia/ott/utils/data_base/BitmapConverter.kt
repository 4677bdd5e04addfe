/*
 * An ObjectBox property converter that stores a Bitmap as PNG bytes and decodes them back when an
 * entity loads. PNG is lossless, so the quality argument of 100 is ignored.
 */
package com.symelia.ott.utils.data_base

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import io.objectbox.converter.PropertyConverter

import java.io.ByteArrayOutputStream

class BitmapConverter : PropertyConverter<Bitmap, ByteArray> {
    override fun convertToEntityProperty(b: ByteArray): Bitmap {
        return BitmapFactory.decodeByteArray(b, 0, b.size)
    }

    override fun convertToDatabaseValue(bmp: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }
}
