/*
 * Returns the given click callback itself, with no wrapping lambda.
 */
package com.melrorio.android.iotconsole.views.pages.login

internal fun AutoDetectAction(onClickAutoDetect: () -> Unit) = onClickAutoDetect
