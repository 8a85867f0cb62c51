/*
 * Reads all History rows, inserts one, and deletes by the hid column rather than the generated id.
 */
package com.brinotia.hypnos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface HistoryDao {

    @Query("SELECT * FROM History")
    fun getHistorys(): List<History>

    @Query("DELETE FROM History WHERE hid = :id")
    fun delete(id: Int)

    @Insert
    fun insert(history: History)
}
