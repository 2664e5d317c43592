package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.components.ubi_otc_provider.UbiOTCProviderState
import com.melrorio.android.iotconsole.components.ubi_period_provider.UbiPeriodProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.clearData
import com.melrorio.android.iotconsole.entities.channel.v2.getComputedLabel
import com.melrorio.android.iotconsole.extensions.getEndOfDay
import com.melrorio.android.iotconsole.extensions.getStartOfDay
import com.melrorio.android.iotconsole.services.error.UbiError
import java.util.Date

// Click handler that clears a channel's data.
// It walks the user through the method choice, an optional period picker,
// an email confirmation prompt, then performs the clear and reports the outcome.
suspend fun onClickClearData(
	context: Context,
	channel: UbiChannel,
	systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
	periodProviderState: UbiPeriodProviderState,
	otcProviderState: UbiOTCProviderState
) {
	try {
		val computedLabel = channel.getComputedLabel()

		val optionAll = UbiSystemConfirmationsProviderState.Option(
			title = context.getString(R.string.Channel_Operation_ClearData_Method_All)
		)
		val optionPeriod = UbiSystemConfirmationsProviderState.Option(
			title = context.getString(R.string.Channel_Operation_ClearData_Method_Period)
		)

		val resultPickMethod = systemConfirmationsProviderState.open(R.string.Channel_Operation_ClearData_Method, listOf(
			optionAll,
			optionPeriod
		))

		if (resultPickMethod !is UbiSystemConfirmationsProviderState.Result.Submit)
			throw UbiError.UserCancelled

		// Both dates stay null when optionAll is picked, so clearData receives no bounds.
		var beginDate: Date? = null
		var endDate: Date? = null

		if (resultPickMethod.option == optionPeriod) {
			val period = periodProviderState.open(
				title = context.getString(R.string.Channel_Operation_ClearData_Method_Period),
				rightButtonLabel = R.string.Next
			)

			if (period !is UbiPeriodProviderState.Result.Submit)
				throw UbiError.UserCancelled

			// The picked days are widened to whole days, from start of the first to end of the
			// last; a missing end stays null and is passed on as null.
			beginDate = period.result.begin?.getStartOfDay()
			endDate = period.result.end?.getEndOfDay()
		}

		val resultEmail = otcProviderState.open(
			title = context.getString(R.string.Channel_Operation_ClearData),
			message = context.getString(R.string.Channel_Operation_ClearData_Prompt_Email, computedLabel),
			prefillAddress = ""
		)

		if (resultEmail !is UbiOTCProviderState.Result.Submit)
			throw UbiError.UserCancelled

		val code = resultEmail.result

		// An empty submission counts as a cancel, so clearData never runs with an empty value.
		if (code.isEmpty())
			throw UbiError.UserCancelled

		channel.clearData(
			context = context,
			email = code,
			begin = beginDate,
			end = endDate
		)

		// Reached only when clearData returned without throwing, so listeners refresh before the
		// success snack.
		UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)

		UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.Channel_Operation_ClearData_Success, computedLabel))
	} catch (error: Exception) {
		// Every dialog dismissal and an empty submission throw UserCancelled so they end here
		// without any message, while any other failure, including one from clearData, is shown as
		// an error.
		if (error is UbiError.UserCancelled)
			return

		UbiApp.singleton.dialogEventDispatcher.showError(context, error)
	}
}
