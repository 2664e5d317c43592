/*
 * Holds five shared composable RowScope lambdas. Each one wraps a label block from a sibling file
 * under a fixed integer key. Because this is an object, each property is built once and the same
 * instance is reused on every recomposition.
 */
package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

import kotlin.jvm.functions.Function3

/**
 * The suppression is needed because each ComposableLambda is cast, unchecked, to the function type
 * a RowScope composable lambda has at runtime: receiver, Composer, and an Int of change flags.
 */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsUbiPeriodProviderPanelKt {
  /**
   * Declaration order does not matter, since no property reads another.
   */
  val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1123920356,
      false,
      ComposableSingletonsUbiPeriodProviderPanelKt2
  ) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The integer is the group key for this lambda, and all five keys differ. Passing false creates
   * the instance untracked.
   */
  val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1557231958,
      false,
      ComposableSingletonsUbiPeriodProviderPanelKt4
  ) as Function3<RowScope, Composer, Int, Unit>

  val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      631661804,
      false,
      ComposableSingletonsUbiPeriodProviderPanelKt3
  ) as Function3<RowScope, Composer, Int, Unit>

  val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -2071590917,
      false,
      ComposableSingletonsUbiPeriodProviderPanelKt5
  ) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_1 and lambda_3 both render OK, while lambda_2 and lambda_4 both render Cancel.
   */
  val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -2130990114,
      false,
      ComposableSingletonsUbiPeriodProviderPanelKt1
  ) as Function3<RowScope, Composer, Int, Unit>
}
