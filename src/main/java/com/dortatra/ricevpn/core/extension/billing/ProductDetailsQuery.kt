package com.dortatra.ricevpn.core.extension.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails
import com.dortatra.ricevpn.core.extension.AppLogger

/** Asks the store for the subscriptions with these ids; those it does not know are left out. */
suspend fun queryProductDetails(billingClient: BillingClient, productIdList: List<String>): List<ProductDetails> {
    if (productIdList.isEmpty()) return emptyList()
    val products = productIdList.map {
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(it)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
    }
    val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
    return billingClient.queryProductDetails(params).productDetailsList.orEmpty()
}

/** The store's price of a plan's renewal: the last pricing phase of its first offer. */
fun priceText(productDetails: ProductDetails): String? = renewalPhase(productDetails)?.formattedPrice

fun renewalPhase(productDetails: ProductDetails): ProductDetails.PricingPhase? =
    productDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()

fun logProductDetails(productDetails: ProductDetails) =
    AppLogger.d("product ${productDetails.productId} ${priceText(productDetails)}")

/** Orders plans by their renewal price, cheapest first; plans without a price go last. */
class ProductComparator : Comparator<ProductDetails> {
    override fun compare(a: ProductDetails, b: ProductDetails): Int =
        compareValues(renewalPhase(a)?.priceAmountMicros ?: Long.MAX_VALUE, renewalPhase(b)?.priceAmountMicros ?: Long.MAX_VALUE)
}
