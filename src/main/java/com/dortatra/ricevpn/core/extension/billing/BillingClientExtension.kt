/*
 * Suspending check that queries the client's subscription purchases and reports whether any of
 * them is in the PURCHASED state.
 */
package com.dortatra.ricevpn.core.extension.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync

// ── Extension function ─────────────────────────────

suspend fun BillingClient.isSubscribed(): Boolean {
    val paramsActive = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
    val purchases = queryPurchasesAsync(paramsActive)

    // Pending or unspecified purchases do not count, and an empty list gives false.
    return purchases.purchasesList.any { purchase ->
        purchase.purchaseState == Purchase.PurchaseState.PURCHASED
    }
}
