/*
 * Returns a new HistoryViewModel on the given repository for any requested class, with an
 * unchecked cast to T.
 */
package com.brinotia.hypnos.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brinotia.hypnos.data.HistoryRepository

class HistoryViewModelFactory(private val repository: HistoryRepository) :
    ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return (HistoryViewModel(repository) as T)
    }
}
