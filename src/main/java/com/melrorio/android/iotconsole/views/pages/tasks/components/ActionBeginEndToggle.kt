package com.melrorio.android.iotconsole.views.pages.tasks.components

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop

/**
 * Class `ActionBeginEndToggle`
 *
 * Description:
 * Sets the "Action Begin End" flag in the task data form and triggers a recomposition by updating the reload counter.
 *
 * Parameters:
 * @param dataForm MutableState<UbiTaskDataFormLoop> - The mutable state holding the task data form.
 * @param _reloadCounter MutableState<Int> - A counter used to trigger recomposition when the state changes.
 */
class ActionBeginEndToggle(
  private val dataForm: MutableState<UbiTaskDataFormLoop>,
  private val _reloadCounter: MutableState<Int>,
) : (Boolean) -> Unit {

  /**
   * Function `invoke`
   *
   * Description:
   * Sets the "Action Begin End" flag in the task data form and increments `_reloadCounter`.
   *
   * @param value      Whether the "Action Begin End" setting should be enabled.
   */
  override fun invoke(value: Boolean) {
    // Writes the flag inside the current form object instead of replacing dataForm.value, so
    // anything reading dataForm itself sees no new value.
    dataForm.value.isEnabledActionBeginEnd.value = value
    // Comes after the flag write so that composables reading the counter pick up the updated flag.
    _reloadCounter.value = _reloadCounter.value + 1
  }
}
