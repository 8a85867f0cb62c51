/*
 * Returns a new DesignmapViewModel on the given repository for any requested class, with an
 * unchecked cast to T.
 */
package com.brinotia.hypnos.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brinotia.hypnos.data.DesignmapRepository

class DesignmapViewModelFactory(private val repository: DesignmapRepository) :
    ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return (DesignmapViewModel(repository) as T)
    }
}
