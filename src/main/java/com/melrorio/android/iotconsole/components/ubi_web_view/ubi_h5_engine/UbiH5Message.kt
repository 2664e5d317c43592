/*
 * Parses a bridge message from H5 web content, given as a JSONObject, into a typed UbiH5Message.
 * fromJSONObject reads the "action" string through extractBaseParams and matches it against a
 * fixed set of action names. It then builds the matching MessageAction subtype from the other
 * top-level keys of the same object. Optional fields are null when their keys are missing. A
 * missing action, a missing url where one is needed, or an unknown action name ends in
 * IllegalArgumentException, so callers must be ready to catch it.
 */
package com.melrorio.android.iotconsole.components.ubi_web_view.ubi_h5_engine

import org.json.JSONObject

data class UbiH5Message (
    val baseParams: BaseParams,
    val action: MessageAction
) {
    data class BaseParams(
        val actionKey: String
    )

    /**
     * Each subtype matches one action name accepted by fromJSONObject; the object subtypes stand
     * for actions that carry no fields.
     */
    sealed class MessageAction {

        data object PushTopUp: MessageAction()
        data class PushPage (
            val title: String?,
            val url: String
        ): MessageAction()
        data class PopoverPage(
            val title: String?,
            val url: String
        ): MessageAction()
        data class Prompt(
            val title: String?,
            val message: String?,
            val placeholder: String?,
            val value: String?,
            val validator: String?
        ): MessageAction()
        data class ScanCode(
            val manuallyMessage: String?
        ): MessageAction()
        data class ScanAndPushPage(
            val title: String?,
            val url: String,
            val manuallyMessage: String?,
            val resultKey: String?
        ): MessageAction()
        data class Custom(
            val jsonString: String?
        ): MessageAction()
        data object Dismiss: MessageAction()
    }

    companion object {
        /**
         * Returns null instead of throwing when the action key is absent, leaving the choice to
         * the caller; fromJSONObject turns that null into an exception.
         */
        fun extractBaseParams (obj: JSONObject): BaseParams? {
            val actionKey = obj.optString("action", null) ?: return null
            return BaseParams(actionKey)
        }
        fun fromJSONObject (obj: JSONObject): UbiH5Message {

            val baseParams =  UbiH5Message.extractBaseParams(obj) ?: throw IllegalArgumentException("invalid bridge message object")

            // Matching is exact and case-sensitive, so {"action":"pushpage"} matches no branch and
            // falls through to the throw at the end.
            when (baseParams.actionKey) {
                "PushTopUp" -> {
                    return UbiH5Message(baseParams, MessageAction.PushTopUp)
                }
                "PushPage" -> {
                    // The title may be missing but the url may not, so {"action":"PushPage"} with
                    // no url throws here.
                    return UbiH5Message(baseParams, MessageAction.PushPage(
                        title = obj.optString("title", null),
                        url = obj.optString("url", null) ?: throw IllegalArgumentException("url is required")
                    ))
                }
                "PopoverPage" -> {
                    return UbiH5Message(baseParams, MessageAction.PopoverPage(
                        title = obj.optString("title", null),
                        url = obj.optString("url", null) ?: throw IllegalArgumentException("url is required")
                    ))
                }
                "Prompt" -> {
                    return UbiH5Message(
                        baseParams,
                        MessageAction.Prompt(
                            title = obj.optString("title", null),
                            message = obj.optString("message", null),
                            placeholder = obj.optString("placeholder", null),
                            value = obj.optString("value", null),
                            validator = obj.optString("validator", null),
                        )
                    )
                }
                "ScanCode" -> {
                    return UbiH5Message(baseParams, MessageAction.ScanCode(obj.optString("manuallyMessage", null)))
                }
                "ScanAndPushPage" -> {
                    // resultKey falls back to "code" instead of null when the key is absent,
                    // unlike the other optional fields.
                    return UbiH5Message(
                        baseParams,
                        MessageAction.ScanAndPushPage(
                            title = obj.optString("title", null),
                            url = obj.optString("url", null) ?: throw IllegalArgumentException("url is required"),
                            manuallyMessage = obj.optString("manuallyMessage", null),
                            resultKey = obj.optString("resultKey", "code")
                        )
                    )
                }
                "Custom" -> {
                    // Custom keeps the whole message, including its action key, serialized back
                    // into a JSON string for a handler to interpret.
                    return UbiH5Message(baseParams, MessageAction.Custom(obj.toString()))
                }
                "Dismiss" -> {
                    return UbiH5Message(baseParams, MessageAction.Dismiss)
                }
            }
            // Reached only when no branch returned, which means the action name is not one of
            // those listed above.
            throw IllegalArgumentException("unknown bridge action")
        }
    }
}
