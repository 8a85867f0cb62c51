/*
 * Runs HistoryRepository calls on an IO thread and delivers their results on the main thread,
 * holding every subscription in one CompositeDisposable that onCleared clears. Loaded items land
 * in historyLiveData, delete results reach the callback, and failures that carry a message reach
 * error.
 */
package com.brinotia.hypnos.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brinotia.hypnos.data.History
import com.brinotia.hypnos.data.HistoryRepository
import com.brinotia.hypnos.entity.TemplateItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class HistoryViewModel(private val repository: HistoryRepository) : ViewModel() {

    private val mCompositeDisposable = CompositeDisposable()
    val historyLiveData = MutableLiveData<List<TemplateItem>>()

    fun getHistorys(error: (String) -> Unit) {
        mCompositeDisposable.add(repository.getHistorys()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                historyLiveData.value = it
            }, {
                // A failure with a null message is not reported.
                it.message?.let { msg -> error(msg) }
            })
        )
    }

    /**
     * Both success and failure of the insert are ignored, so nothing is reported back.
     */
    fun insert(history: History) {
        mCompositeDisposable.add(repository.insert(history)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({}) {}
        )
    }

    fun delete(id: Int, callback: (Boolean) -> Unit, error: (String) -> Unit) {
        mCompositeDisposable.add(repository.delete(id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                // The Boolean from the repository is passed to callback unchanged.
                callback(it)
            }, {
                it.message?.let { msg -> error(msg) }
            })
        )
    }

    override fun onCleared() {
        super.onCleared()
        mCompositeDisposable.clear()
    }
}
