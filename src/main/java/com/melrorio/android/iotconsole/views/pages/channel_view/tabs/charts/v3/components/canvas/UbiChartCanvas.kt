package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.canvas
