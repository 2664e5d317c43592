package com.melrorio.android.iotconsole.entities.product
