/*
 * Holds a section index and derives greeting text from it, which is re-emitted on each setIndex
 * call.
 */
package jp.selvonex.ybc_app.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

class PageViewModel : ViewModel() {

    private val _index = MutableLiveData<Int>()
    val text: LiveData<String> = Transformations.map(_index) {
        "Hello world from section: $it"
    }

    fun setIndex(index: Int) {
        // setValue must be called on the main thread.
        _index.value = index
    }
}
