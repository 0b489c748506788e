/*
 * Opens the store's subscription-management screen and reports the outcome to the caller as a JSON
 * string. An empty options string passes no options, and each step that fails is caught and turned
 * into a `success: false` object.
 */
package dev.hyo.godotiap

import dev.hyo.openiap.DeepLinkOptions
import org.json.JSONObject

/**
 * Opens the subscriptions management UI via deep link.
 */
suspend fun GodotIap.deepLinkToSubscriptionsJson(optionsJson: String): String {
    return try {
        // An empty string sends null options rather than failing JSON parsing on "".
        val options = if (optionsJson.isNotEmpty()) {
            val json = JSONObject(optionsJson)
            DeepLinkOptions(
                packageNameAndroid = json.optString("packageNameAndroid").takeIf { it.isNotEmpty() },
                skuAndroid = json.optString("skuAndroid").takeIf { it.isNotEmpty() },
            )
        } else null

        openIap.deepLinkToSubscriptions(options)

        GodotIapLog.result("deepLinkToSubscriptions", "success")
        JSONObject().apply {
            put("success", true)
        }.toString()
    } catch (error: Exception) {
        GodotIapLog.failure("deepLinkToSubscriptions", error)
        JSONObject().apply {
            put("success", false)
            // If the exception has no message, org.json drops the "error" key, leaving just
            // `{"success":false}`.
            put("error", error.message)
        }.toString()
    }
}
