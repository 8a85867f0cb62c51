/*
 * Lets ViewModelProvider build a DesignmapEditorModel around the supplied repository.
 */
package com.brinotia.hypnos.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.brinotia.hypnos.data.DesignmapEditorRepository

class DesignmapEditorViewModelFactory(private val repository: DesignmapEditorRepository) :
    ViewModelProvider.NewInstanceFactory() {

    /**
     * Returns a DesignmapEditorModel through an unchecked cast, whatever modelClass is requested.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return (DesignmapEditorModel(repository) as T)
    }
}
