/*
 * Process-wide repository that fetches the template list from HyponsApi as an Observable; the
 * first getInstance call fixes the api and DAO for every later caller.
 */
package com.brinotia.hypnos.data

import com.brinotia.hypnos.HyponsApi
import com.brinotia.hypnos.entity.Template
import io.reactivex.Observable

class DesignmapRepository private constructor(private val api:HyponsApi, private val designmapDao: DesignmapDao? = null) {

    fun getDesignmap():Observable<Template> {
        return api.template()
    }

    companion object {
        @Volatile private var instance: DesignmapRepository? = null

        fun getInstance(api: HyponsApi, designmapDao: DesignmapDao? = null) =
            instance ?: synchronized(this) {
                instance ?: DesignmapRepository(api, designmapDao).also { instance = it }
            }
    }
}
