/*
 * Loads a template from the repository on an IO thread and, back on the main thread, turns a
 * successful response (code 0) into topic groups published through responseLiveData. Any other
 * code goes to the caller's error callback with the response message. Subscriptions share one
 * CompositeDisposable, which onCleared clears.
 */
package com.brinotia.hypnos.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brinotia.hypnos.data.DesignmapRepository
import com.brinotia.hypnos.entity.DesignmapTopic
import com.brinotia.hypnos.entity.Template
import com.brinotia.hypnos.entity.TemplateItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class DesignmapViewModel(private val repository: DesignmapRepository) : ViewModel() {

    private val mCompositeDisposable = CompositeDisposable()
    val responseLiveData = MutableLiveData<List<DesignmapTopic>>()

    fun getDesignmap(error: (String) -> Unit) {
        mCompositeDisposable.add(repository.getDesignmap()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                if (it.code == 0) {
                    responseLiveData.value = createDesignmapTopic(it)
                } else {
                    error(it.message)
                }
            }, {
                // Failures whose throwable has no message are dropped without calling error.
                it.message?.let { msg -> error(msg) }
            })
        )
    }

    private fun createDesignmapTopic(template: Template): List<DesignmapTopic> {
        val designmapTopics = ArrayList<DesignmapTopic>()
        // A non-zero code or no items gives an empty list.
        if (template.code != 0 || template.dms.isEmpty()) {
            return designmapTopics
        }
        val topics = ArrayList<String>()
        // Distinct topic strings are kept in order of first appearance, so items with the same
        // topic merge into one group.
        template.dms.forEach {
            if (!topics.contains(it.topic)) {
                topics.add(it.topic)
            }
        }
        topics.forEach {
            val designmaps = ArrayList<TemplateItem>()
            template.dms.forEach { item ->
                if (it == item.topic) {
                    designmaps.add(item)
                }
            }
            // a topic is "<sort>,<name>"
            val topicSorts = it.split(",")
            // A topic must split into exactly two parts, or it is dropped: "2,Beds" gives name
            // "Beds" and sort "2", while "Beds" is skipped.
            if (topicSorts.size == 2) {
                designmapTopics.add(DesignmapTopic(topicSorts[1], topicSorts[0], designmaps))
            }
        }
        if (designmapTopics.size > 1) {
            // Sorting is numeric, so sort "10" comes after "9".
            designmapTopics.sortBy { it.sort.toInt() }
        }
        return designmapTopics
    }

    override fun onCleared() {
        super.onCleared()
        mCompositeDisposable.clear()
    }
}
