/*
 * Turns History rows into TemplateItem objects and wraps each DAO call in an Observable that emits
 * one value. The database work runs on the subscribing thread, so subscribers must move it off the
 * main thread, which Room rejects by default.
 */
package com.brinotia.hypnos.data

import com.google.gson.GsonBuilder
import com.brinotia.hypnos.entity.TemplateItem
import io.reactivex.Observable

class HistoryRepository(private val dao: HistoryDao) {

    private val mGson = GsonBuilder()
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .serializeNulls()
        .create()

    fun getHistorys():Observable<List<TemplateItem>> {
        return Observable.create { it ->
            val historys = dao.getHistorys()
            val templates = mutableListOf<TemplateItem>()
            for (history in historys) {
                // Each row's content holds a TemplateItem as JSON; its designmap is then replaced
                // by the row's effect column, so the stored effect wins over any value in the
                // JSON.
                val item = mGson.fromJson(history.content, TemplateItem::class.java)
                item.designmap = history.effect
                templates.add(item)
            }
            it.onNext(templates)
        }
    }

    fun insert(history: History): Observable<Boolean> {
        return Observable.create { it ->
            dao.insert(history)
            it.onNext(true)
        }
    }

    fun delete(id: Int): Observable<Boolean> {
        return Observable.create { it ->
            dao.delete(id)
            it.onNext(true)
        }
    }

    companion object {
        @Volatile private var instance: HistoryRepository? = null

        fun getInstance(dao: HistoryDao) =
            instance ?: synchronized(this) {
                instance ?: HistoryRepository(dao).also { instance = it }
            }
    }
}
