package com.brinotia.hypnos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Table name "template" differs from the class name, so raw queries must use "template".
 */
@Entity(tableName = "template")
data class Designmap(
    @ColumnInfo(name = "content") val content: String,
    @ColumnInfo(name = "flag") val flag: Int,
    @ColumnInfo(name = "designmap") val designmap: String
) {

    // Room will set this value with the autoGenerate option. Declared outside the
    // constructor, so equals/hashCode ignore it.
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    var designmapId: Long = 0
}
