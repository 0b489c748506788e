/*
 * Finishes a purchase given as JSON by looking it up by productId among the store's available
 * purchases. The matching store object, not the caller's JSON, is passed to finishTransaction.
 */
package dev.hyo.godotiap

import org.json.JSONObject

suspend fun GodotIap.finishTransactionJson(purchaseJson: String, isConsumable: Boolean): String {
    return try {
        val json = JSONObject(purchaseJson)
        // A missing "productId" throws here and ends in the catch branch with the exception's
        // message.
        val productId = json.getString("productId")

        // Find the purchase in available purchases
        val purchases = store.getAvailablePurchases(null)
        // When several purchases share a productId, only the first one in the returned list is
        // finished.
        val purchase = purchases.find { it.productId == productId }

        if (purchase == null) {
            GodotIapLog.warning("finishTransaction: Purchase not found")
            // This return leaves the whole function, so the success response below is skipped.
            return JSONObject().apply {
                put("success", false)
                put("error", "Purchase not found")
            }.toString()
        }

        store.finishTransaction(purchase, isConsumable)
        GodotIapLog.result("finishTransaction", "success")

        JSONObject().apply {
            put("success", true)
        }.toString()
    } catch (error: Exception) {
        GodotIapLog.failure("finishTransaction", error)
        JSONObject().apply {
            put("success", false)
            put("error", error.message)
        }.toString()
    }
}
