/*
 * Three phases a scene can be in: active, inactive or background.
 */
package com.melrorio.android.iotconsole.views.pages.main

enum class ScenePhase {
    Active, Inactive, Background
}
