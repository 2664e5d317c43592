/*
 * Suspending callback that runs loadData with the context given at construction; the scope is not
 * passed on.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups

import android.content.Context

import kotlinx.coroutines.CoroutineScope

internal class UbiMyGroupsLoadDataAction(private val context: Context) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    loadData(context = context)
  }
}
