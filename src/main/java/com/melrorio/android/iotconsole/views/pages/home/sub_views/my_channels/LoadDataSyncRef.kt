/*
 * Exposes the view model's loadDataSync as a suspend lambda with a Context receiver.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import android.content.Context

internal fun loadDataSyncRef(viewModel: UbiMyChannelsListUiViewModel): suspend Context.() -> Unit =
    viewModel::loadDataSync
