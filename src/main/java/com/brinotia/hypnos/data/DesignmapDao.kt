/*
 * Reads, deletes and inserts template rows keyed by the designmap string rather than the generated
 * id.
 */
package com.brinotia.hypnos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface DesignmapDao {

    @Query("SELECT * FROM template WHERE designmap = :designmap")
    fun getDesignmap(designmap: String): Designmap?

    @Query("DELETE FROM template WHERE designmap = :designmap")
    fun deleteDesignmap(designmap: String)

    /**
     * Returns the new row id.
     */
    @Insert
    fun insertDesignmap(designmap: Designmap): Long
}
