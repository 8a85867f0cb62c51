/*
 * Builds the view-model factories for the list, editor and history screens, each wrapping a
 * repository taken from that repository's getInstance. One HyponsClient is made when the object is
 * first used; the list repository gets its api and the editor repository gets the client itself.
 */
package com.brinotia.hypnos.data

import android.content.Context
import com.brinotia.hypnos.HyponsApi
import com.brinotia.hypnos.HyponsClient
import com.brinotia.hypnos.viewmodels.DesignmapEditorViewModelFactory
import com.brinotia.hypnos.viewmodels.DesignmapViewModelFactory
import com.brinotia.hypnos.viewmodels.HistoryViewModelFactory

object InjectorUtils {

    private val mClient        = HyponsClient()
    private val mApi : HyponsApi = mClient.api

    fun provideDesignmap(context : Context): DesignmapViewModelFactory {
        // 列表用
        return DesignmapViewModelFactory(DesignmapRepository.getInstance(mApi))
    }

    fun provideDesignmapEditor(context : Context): DesignmapEditorViewModelFactory {
        // 编辑器用
        return DesignmapEditorViewModelFactory(DesignmapEditorRepository.getInstance(mClient))
    }

    fun provideHistory(context : Context): HistoryViewModelFactory {
        // 历史列表用
        val repository = HistoryRepository.getInstance(AppDatabase.getInstance(context).historyDao())
        return HistoryViewModelFactory(repository)
    }

}
