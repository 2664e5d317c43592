package com.melrorio.android.iotconsole.entities.remote_modules
