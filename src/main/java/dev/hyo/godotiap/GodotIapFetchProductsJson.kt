/*
 * Turns a JSON request into a store product query and returns the results as one flat "products"
 * array. Matches are also emitted on the "products_fetched" signal. Whatever result variant the
 * store returns, each item is converted through its own toJson and re-parsed, so in-app products
 * and subscriptions share one array shape.
 */
package dev.hyo.godotiap

import dev.hyo.openiap.FetchProductsResultAll
import dev.hyo.openiap.FetchProductsResultProducts
import dev.hyo.openiap.FetchProductsResultSubscriptions
import dev.hyo.openiap.ProductOrSubscription
import dev.hyo.openiap.ProductQueryType
import dev.hyo.openiap.ProductRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetch products/subscriptions based on a JSON request.
 *
 * Request JSON: `{ "skus": ["sku1", ...], "type": "inapp"|"subs"|"all" }`
 */
suspend fun GodotIap.fetchProductsJson(requestJson: String): String {
    return try {
        val json = JSONObject(requestJson)
        // A missing "skus" key gives an empty SKU list rather than an error.
        val skusArray = json.optJSONArray("skus") ?: JSONArray()
        val skuList = (0 until skusArray.length()).map { skusArray.getString(it) }
        val typeStr = json.optString("type", "all")
        // Only the exact strings "inapp" and "subs" narrow the query. Any other value, such as
        // "sub", queries All.
        val productType = when (typeStr) {
            "inapp" -> ProductQueryType.InApp
            "subs" -> ProductQueryType.Subs
            else -> ProductQueryType.All
        }

        val request = ProductRequest(skus = skuList, type = productType)
        val fetchResult = store.fetchProducts(request)

        val productsArray = JSONArray()

        // The branch follows the runtime result variant, not the requested type. A null value list
        // leaves the array empty.
        when (fetchResult) {
            is FetchProductsResultProducts -> {
                fetchResult.value?.forEach { product ->
                    productsArray.put(JSONObject(product.toJson()))
                }
            }
            is FetchProductsResultSubscriptions -> {
                fetchResult.value?.forEach { subscription ->
                    productsArray.put(JSONObject(subscription.toJson()))
                }
            }
            is FetchProductsResultAll -> {
                // Mixed results are flattened into the same array with no marker saying which
                // items are subscriptions.
                fetchResult.value?.forEach { item ->
                    when (item) {
                        is ProductOrSubscription.ProductItem -> {
                            productsArray.put(JSONObject(item.value.toJson()))
                        }
                        is ProductOrSubscription.ProductSubscriptionItem -> {
                            productsArray.put(JSONObject(item.value.toJson()))
                        }
                    }
                }
            }
        }

        val responseJson = JSONObject().apply {
            put("products", productsArray)
        }.toString()

        GodotIapLog.result("fetchProducts", responseJson)
        // The signal fires only on success. The failure path returns an error object but emits
        // nothing.
        emitSignal("products_fetched", responseJson)
        responseJson
    } catch (error: Exception) {
        GodotIapLog.failure("fetchProducts", error)
        // The error response still carries an empty "products" array, so callers can read that key
        // in both outcomes.
        JSONObject().apply {
            put("error", error.message)
            put("products", JSONArray())
        }.toString()
    }
}
