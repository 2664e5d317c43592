/*
 * Sets animateTrigger to true, then, if a language is selected, jumps the list straight to that
 * language's position in filteredLanguages.
 */
package com.melrorio.android.iotconsole.components.ubi_languages_provider

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.melrorio.android.iotconsole.entities.UbiLanguage

suspend fun animateToSelectedLanguage(
    animateTrigger: MutableState<Boolean>,
    selectedLanguage: MutableState<UbiLanguage?>,
    filteredLanguages: SnapshotStateList<UbiLanguage>,
    lazyListState: LazyListState
) {
    animateTrigger.value = true
    selectedLanguage.value?.let {
        // indexOf matches by equals and gives -1 when the language is not in the filtered list, so
        // no scroll happens then.
        val index = filteredLanguages.indexOf(it)
        if (index >= 0) {
            lazyListState.scrollToItem(index)
        }
    }
}
