package com.brinotia.hypnos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "History")
data class History(
    @ColumnInfo(name = "content") val content: String,
    @ColumnInfo(name = "effect") val effect: String,
    @ColumnInfo(name = "hid") val hid: Int
) {

    // Room will set this value with the autoGenerate option. Declared outside the
    // constructor, so equals/hashCode ignore it.
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    var historyId: Long = 0
}
