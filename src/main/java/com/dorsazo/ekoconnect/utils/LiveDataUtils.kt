package com.dorsazo.ekoconnect.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

/**
 * Create a new mutable version of this live-data instance
 */
internal fun <T> LiveData<T>.toMutableLiveData() : MutableLiveData<T> {
    // Source values are copied only while the mediator is actively observed.
    return MediatorLiveData<T>().also { mediator ->
        mediator.addSource(this) { mediator.value = it }
    }
}
