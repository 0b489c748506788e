// Stand-in for the billing library (billing is not rebuilt): a store that answers from its own
// catalogue and starts unpaid, and a module that opens the Play subscriptions page.
package dev.hyo.openiap

import android.content.Context
import android.content.Intent
import android.net.Uri

enum class ProductQueryType { InApp, Subs, All }

class ProductRequest(val skus: List<String>, val type: ProductQueryType)

class DeepLinkOptions(val packageNameAndroid: String?, val skuAndroid: String?)

class Product(val id: String, val title: String, val price: String) {
    fun toJson(): Map<String, Any?> = mapOf("id" to id, "title" to title, "price" to price, "type" to "in-app")
}

class ProductSubscription(val id: String, val title: String, val price: String) {
    fun toJson(): Map<String, Any?> = mapOf("id" to id, "title" to title, "price" to price, "type" to "subs")
}

sealed class ProductOrSubscription(val id: String) {
    class ProductItem(val value: Product) : ProductOrSubscription(value.id)
    class ProductSubscriptionItem(val value: ProductSubscription) : ProductOrSubscription(value.id)
}

sealed class FetchProductsResult
class FetchProductsResultProducts(val value: List<Product>?) : FetchProductsResult()
class FetchProductsResultSubscriptions(val value: List<ProductSubscription>?) : FetchProductsResult()
class FetchProductsResultAll(val value: List<ProductOrSubscription>?) : FetchProductsResult()

class Purchase(val productId: String, val purchaseToken: String) {
    var isAcknowledged = false
}

class ActiveSubscription(val productId: String, val purchaseToken: String, val expirationDate: Long? = null) {
    fun toJson(): Map<String, Any?> =
        mapOf("productId" to productId, "purchaseToken" to purchaseToken, "expirationDate" to expirationDate)
}

/**
 * Every method here answers at once from the in-memory catalogue and purchases lists, unlike the
 * library's store, which gets products and purchases from Google Play Billing.
 */
class OpenIapStore {
    /** Filled by whoever runs the store, as a store's console would be. */
    val catalogue = mutableListOf<ProductOrSubscription>()

    /** Empty: the store answers unpaid; only a test adds a purchase. */
    internal val purchases = mutableListOf<Purchase>()

    fun fetchProducts(request: ProductRequest): FetchProductsResult {
        val items = catalogue.filter { it.id in request.skus }
        return when (request.type) {
            ProductQueryType.InApp -> FetchProductsResultProducts(
                items.filterIsInstance<ProductOrSubscription.ProductItem>().map { it.value })
            ProductQueryType.Subs -> FetchProductsResultSubscriptions(
                items.filterIsInstance<ProductOrSubscription.ProductSubscriptionItem>().map { it.value })
            ProductQueryType.All -> FetchProductsResultAll(items)
        }
    }

    fun getAvailablePurchases(options: Any?): List<Purchase> = purchases.toList()

    fun finishTransaction(purchase: Purchase, isConsumable: Boolean) {
        if (isConsumable) purchases.remove(purchase) else purchase.isAcknowledged = true
    }

    fun getActiveSubscriptions(ids: List<String>?): List<ActiveSubscription> {
        val subs = catalogue.filterIsInstance<ProductOrSubscription.ProductSubscriptionItem>().map { it.id }
        return purchases.filter { it.productId in subs && (ids == null || it.productId in ids) }
            .map { ActiveSubscription(it.productId, it.purchaseToken) }
    }

    fun hasActiveSubscriptions(ids: List<String>?): Boolean = getActiveSubscriptions(ids).isNotEmpty()
}

class OpenIapModule(private val context: Context) {
    fun deepLinkToSubscriptions(options: DeepLinkOptions?) {
        val uri = Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon()
            .appendQueryParameter("package", options?.packageNameAndroid ?: context.packageName)
        options?.skuAndroid?.let { uri.appendQueryParameter("sku", it) }
        context.startActivity(Intent(Intent.ACTION_VIEW, uri.build()))
    }
}
