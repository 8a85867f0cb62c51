/*
 * Keeps template items as JSON text in the collect table of the SQLiteHelper database and reads
 * them back as Collect objects. Each method opens its own database handle and closes it before
 * returning, so callers need no setup or shutdown.
 */
package com.brinotia.hypnos.db

import android.content.ContentValues
import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.brinotia.hypnos.entity.Collect
import com.brinotia.hypnos.entity.TemplateItem

class CollectDao(context: Context) {
    private val mSQLiteHelper: SQLiteHelper = SQLiteHelper(context)
    private val mGson: Gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .serializeNulls()
            .create()

    /**
     * Content should be TemplateItem JSON, because query parses each row with Gson.
     */
    fun insert(content: String) {
        val db = mSQLiteHelper.writableDatabase
        val values = ContentValues()
        values.put("content", content)
        db.insert("collect", null, values)
        db.close()
    }

    /**
     * Parses each row's content into a TemplateItem and pairs it with the row id; an empty table
     * gives an empty list.
     */
    fun query(): List<Collect> {
        val db = mSQLiteHelper.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM collect", null)
        val list = ArrayList<Collect>()
        while (cursor.moveToNext()) {
            val content = cursor.getString(cursor.getColumnIndex("content"))
            val id = cursor.getInt(cursor.getColumnIndex("id"))
            val templateItem = mGson.fromJson(content, TemplateItem::class.java)
            val collect = Collect(id, templateItem)
            list.add(collect)
        }
        cursor.close()
        db.close()
        return list
    }

    /**
     * Removes the row with this id; an id that matches no row changes nothing.
     */
    fun delete(id: Int) {
        val db = mSQLiteHelper.writableDatabase
        db.delete("collect", "id=?", arrayOf(id.toString()))
        db.close()
    }

}
