package com.melrorio.android.iotconsole.entities.group
