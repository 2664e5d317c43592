package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.canvas
