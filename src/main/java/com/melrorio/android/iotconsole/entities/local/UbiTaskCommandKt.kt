package com.melrorio.android.iotconsole.entities.local
