// Stand-in for Google Play Billing (com.android.billingclient.api, not served here): the members
// the app calls. The store's catalogue is the small table below; the connection is always up.
// Every billing flow answers unpaid (USER_CANCELED, no purchase): nothing in the app or a setting
// pays. Only a test's own call, BillingClient.completePurchase, pays for a flow that was launched.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.Currency
import java.util.Locale
import java.util.UUID

class BillingResult(val responseCode: Int, val debugMessage: String = "")

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class Purchase(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val purchaseState: Int get() = json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE)
    override fun toString() = "Purchase. Json: $originalJson"

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class ProductDetails internal constructor(val productId: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>?) {
    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase(val priceAmountMicros: Long, val priceCurrencyCode: String, val billingPeriod: String) {
        /**
         * Built here from the micros and the JVM's default locale: 4990000 USD gives "$4.99" under
         * a US locale, and the symbol changes with the locale. The real library instead hands back
         * the price already formatted by the Play store.
         */
        val formattedPrice: String
            get() = Currency.getInstance(priceCurrencyCode).symbol + String.format(Locale.US, "%.2f", priceAmountMicros / 1e6)
    }
    override fun toString() = "ProductDetails{productId=$productId, offers=${subscriptionOfferDetails?.map { it.offerToken }}}"
}

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)
class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var id = ""
            private var type = ""
            fun setProductId(productId: String) = apply { id = productId }
            fun setProductType(productType: String) = apply { type = productType }
            fun build() = Product(id, type)
        }
        companion object { @JvmStatic fun newBuilder() = Builder() }
    }
    class Builder internal constructor() {
        private var list = emptyList<Product>()
        fun setProductList(productList: List<Product>) = apply { list = productList }
        fun build() = QueryProductDetailsParams(list)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(productType: String) = apply { type = productType }
        fun build() = QueryPurchasesParams(type)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String) {
        class Builder internal constructor() {
            private var details: ProductDetails? = null
            private var token = ""
            fun setProductDetails(productDetails: ProductDetails) = apply { details = productDetails }
            fun setOfferToken(offerToken: String) = apply { token = offerToken }
            fun build() = ProductDetailsParams(checkNotNull(details) { "product details not set" }, token)
        }
        companion object { @JvmStatic fun newBuilder() = Builder() }
    }
    class Builder internal constructor() {
        private var list = emptyList<ProductDetailsParams>()
        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) = apply { list = productDetailsParamsList }
        fun build() = BillingFlowParams(list)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingClient private constructor(private val packageName: String, private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_DISCONNECTED = -1
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
    }

    object ProductType {
        const val SUBS = "subs"
        const val INAPP = "inapp"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        /**
         * A missing listener throws IllegalStateException from checkNotNull here, while the real
         * builder throws IllegalArgumentException with this message.
         */
        fun build() = BillingClient(context.packageName, checkNotNull(listener) { "Please provide a valid listener for purchases updates." })
    }

    private val main = Handler(Looper.getMainLooper())
    private var connected = false

    fun startConnection(listener: BillingClientStateListener) {
        connected = true
        main.post { if (connected) listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        connected = false
        synchronized(flows) { flows.removeAll { it.first === this } }
    }

    internal fun details(params: QueryProductDetailsParams): ProductDetailsResult {
        if (!connected) return ProductDetailsResult(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null)
        val found = params.productList.mapNotNull { product ->
            CATALOGUE[product.productId]?.takeIf { product.productType == ProductType.SUBS }?.let { plan ->
                val phases = plan.split(' ').map {
                    val (micros, currency, period) = it.split('/')
                    ProductDetails.PricingPhase(micros.toLong(), currency, period)
                }
                val offer = ProductDetails.SubscriptionOfferDetails("offer:${product.productId}", ProductDetails.PricingPhases(phases))
                ProductDetails(product.productId, listOf(offer))
            }
        }
        return ProductDetailsResult(BillingResult(BillingResponseCode.OK), found)
    }

    /** Opens the store's purchase sheet; the store answers unpaid (no payment is made here). */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val item = params.productDetailsParamsList.singleOrNull()
        // When not connected, this stub returns DEVELOPER_ERROR, whereas the real client reports
        // SERVICE_DISCONNECTED.
        if (!connected || item == null) return BillingResult(BillingResponseCode.DEVELOPER_ERROR)
        synchronized(flows) { flows.add(this to item.productDetails.productId) }
        main.post { if (connected) listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "unpaid"), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * Unlike the real client, this answers OK even after endConnection. Purchases paid through
     * completePurchase show up here for every client in the process, and only a SUBS query sees
     * any of them.
     */
    internal fun purchases(params: QueryPurchasesParams): PurchasesResult =
        PurchasesResult(BillingResult(BillingResponseCode.OK), synchronized(owned) { owned.toList() }
            .filter { params.productType == ProductType.SUBS })

    companion object {
        /** productId to its pricing phases, "micros/currency/period" in order. */
        private val CATALOGUE = mapOf(
            "ricevpn.premium.month" to "4990000/USD/P1M",
            "ricevpn.premium.6month" to "24990000/USD/P6M",
            "ricevpn.premium.yearly" to "0/USD/P3D 39990000/USD/P1Y",
            "ricevpn.promo.yearly" to "19990000/USD/P1Y",
        )
        private val flows = ArrayList<Pair<BillingClient, String>>()
        private val owned = ArrayList<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)

        /** Whether the store issued [purchaseToken] for [productId]: the server's purchase check asks it. */
        fun issued(purchaseToken: String, productId: String): Boolean = synchronized(owned) {
            owned.map { JSONObject(it.originalJson) }
                .any { it["purchaseToken"] == purchaseToken && it["productId"] == productId }
        }

        /** The product ids of the billing flows launched and not ended, oldest first. */
        fun launchedFlows(): List<String> = synchronized(flows) { flows.map { it.second } }

        /**
         * For tests only: pays for the last flow launched for [productId] and reports the purchase
         * to the client that launched it (on the main looper). Null when no such flow is open.
         */
        fun completePurchase(productId: String): Purchase? {
            val flow = synchronized(flows) { flows.lastOrNull { it.second == productId }?.also { flows.remove(it) } } ?: return null
            val purchase = Purchase(JSONObject().put("orderId", "GPA.${UUID.randomUUID()}")
                .put("packageName", flow.first.packageName).put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", Purchase.PurchaseState.PURCHASED)
                .put("purchaseToken", UUID.randomUUID().toString()).toString())
            synchronized(owned) { owned.add(purchase) }
            flow.first.main.post { flow.first.listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase)) }
            return purchase
        }
    }
}

/**
 * Answers at once on the caller's coroutine, with no call to the store's service as the real
 * suspend function makes.
 */
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult = details(params)

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult = purchases(params)
