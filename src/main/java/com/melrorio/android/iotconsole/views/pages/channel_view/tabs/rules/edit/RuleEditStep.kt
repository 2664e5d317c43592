/*
 * Declares two enum constants whose ordinals order Part1 (0) before Part2 (1).
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

enum class RuleEditStep { Part1, Part2 }
