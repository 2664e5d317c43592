package com.melrorio.android.iotconsole.components.ubi_top_up_provider

// Restrict to entering only integers
internal val integerFilter: (String) -> String = { input ->
    input.filter { it.isDigit() }
}
