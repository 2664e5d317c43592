/*
 * Defines the two app environments, each paired with a lowercase raw string value.
 */
package com.melrorio.android.iotconsole.services.utils

enum class AppEnvironment(var rawValue: String) {
    Production("production"),
    Development("development")
}
