/*
 * Room queries for the upload table that find a row by either its local or its server value,
 * returning null when none matches, and add new pairs.
 */
package com.brinotia.hypnos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface UploadDao {
    @Query("SELECT * FROM upload WHERE local = :local")
    fun getUpload(local: String): Upload?

    @Query("SELECT * FROM upload WHERE server = :server")
    fun getLocalFromServer(server : String): Upload?

    @Insert
    fun insert(upload: Upload)
}
