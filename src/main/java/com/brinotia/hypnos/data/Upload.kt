/*
 * Room entity for the upload table, pairing a local value with its matching server value.
 */
package com.brinotia.hypnos.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "upload")
data class Upload(
    @ColumnInfo(name = "local")
    val local : String,
    @ColumnInfo(name = "server")
    val server: String
){
    /**
     * Left at 0 so Room assigns the id when the row is inserted.
     */
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var uploadId: Long = 0
}
