/*
 * Shows a subscription dialog backed by Play Billing. When the view is created, it connects a
 * BillingClient. Once setup succeeds, it fetches ProductDetails for the packageIds in the shared
 * view model's iapList and hands them to the SubscriptionAdapter, while the same iapList stream
 * supplies the adapter's rows. Tapping subscribe matches the adapter's selected row to a fetched
 * ProductDetails and launches the billing flow. The purchase callback then pops the dialog and
 * dispatches PurchaseCompleted to the view model. The products field ties setup to purchasing:
 * until setup has filled it, any tap ends in the "Not found!" toast.
 */
package com.dortatra.ricevpn.presentations.main.dialog

import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseBindingFragment
import com.dortatra.ricevpn.core.base.BaseError
import com.dortatra.ricevpn.core.extension.mapState
import com.dortatra.ricevpn.core.extension.logDebug
import com.dortatra.ricevpn.core.extension.resultLiveData
import com.dortatra.ricevpn.core.extension.toast
import com.dortatra.ricevpn.core.extension.billing.logProductDetails
import com.dortatra.ricevpn.core.extension.billing.queryProductDetails
import com.dortatra.ricevpn.core.util.CrashlyticsHelper
import com.dortatra.ricevpn.core.util.ProFeatureGate
import com.dortatra.ricevpn.databinding.DialogFragmentExpertBinding
import com.dortatra.ricevpn.presentations.main.MainUiState
import com.dortatra.ricevpn.presentations.main.MainViewModel
import com.dortatra.ricevpn.presentations.main.PurchaseCompleted
import com.dortatra.ricevpn.presentations.main.adapter.SubscriptionAdapter
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

@AndroidEntryPoint
class ExpertDialogFragment
    : BaseBindingFragment<DialogFragmentExpertBinding>(DialogFragmentExpertBinding::inflate), BillingClientStateListener, PurchasesUpdatedListener {

    // Scoped to main_nav_graph, so this dialog reads and dispatches to the same view model
    // instance as the other destinations in that graph.
    override val mainViewModel: MainViewModel by hiltNavGraphViewModels(R.id.main_nav_graph)
    private val layoutExert get() = binding.layoutExert
    // This cast is valid only after onViewCreated has installed the SubscriptionAdapter, so no
    // earlier callback can touch it.
    private val subscriptionAdapter: SubscriptionAdapter
        get() = layoutExert.rvSubscription.adapter as SubscriptionAdapter

    private lateinit var billingClient: BillingClient
    // Filled by onBillingSetupFinished and searched by productId in launchPurchaseFlow.
    private var products: List<ProductDetails> = emptyList()

    // Gates the back-stack result observer: a result is acted on only while this is true, and
    // handling one clears it.
    private var pendingPurchase = false

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        logDebug()
        // Any response code other than OK leaves products empty and the adapter without details.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            lifecycleScope.launch {
                val iapList = mainViewModel.uiState.value.iapList
                // Takes a snapshot of iapList at setup time and skips entries whose packageId is
                // null.
                val productIdList = iapList.mapNotNull { it.packageId }
                val productDetails = queryProductDetails(
                    billingClient = billingClient,
                    productIdList = productIdList
                )
                products = productDetails
                productDetails.forEach {
                    it.productId
                    logProductDetails(it)
                    logDebug()
                }
                subscriptionAdapter.products = productDetails
                // The payload covers every current row, so the adapter can bind just the product
                // details rather than doing a full rebind.
                subscriptionAdapter.notifyItemRangeChanged(0, subscriptionAdapter.itemCount, PAYLOAD_UPDATE_PRODUCTS)
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        logDebug()
    }

    override fun onDestroyView() {
        // Closes the connection created in onViewCreated, so each new view builds and connects a
        // fresh client.
        billingClient.endConnection()
        super.onDestroyView()
    }

    override fun onError(error: BaseError) {
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Only the first purchase is used. A null or empty list, as after a cancelled flow, does
        // nothing and the dialog stays open.
        purchases?.firstOrNull()?.let {
            logDebug(it.toString())
            requireActivity().lifecycleScope.launch {
                // The pop runs at once; PurchaseCompleted is dispatched 500 ms later from the
                // activity's scope, which outlives this dialog.
                delay(500)
                mainViewModel.dispatch(PurchaseCompleted(it))
            }
            findNavController().popBackStack()
        }
    }

    override fun onViewCreated(view: View) {
        // Registering this fragment as listener routes every purchase result to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(requireContext())
            .setListener(this)
            .enablePendingPurchases()
            .build()
            .apply {
                startConnection(this@ExpertDialogFragment)
            }

        binding.btnClose.setOnClickListener {
            findNavController().popBackStack()
        }
        // The counter lives in the companion, so it keeps counting across dialog instances. Every
        // tenth long press, such as the 10th or 20th, calls CrashlyticsHelper.test. Returning true
        // consumes the press.
        binding.btnClose.setOnLongClickListener {
            closeLongPressCount++
            if (closeLongPressCount % 10 == 0) CrashlyticsHelper.test(requireContext())
            true
        }

        binding.btnRestore.isGone = true

        layoutExert.rvSubscription.apply {
            setHasFixedSize(true)
            adapter = SubscriptionAdapter {
                // Runs on row selection. A null trial counts as 0, so 3 days shows the free-trial
                // label and 0 shows subscribe now.
                val freeTrialDay = it.freeTrialDay ?: 0
                binding.btnSubscribe.text = if (freeTrialDay > 0) {
                    context.getString(R.string.start_free_trial_now)
                } else {
                    context.getString(R.string.subscribe_now)
                }
            }
        }


        binding.btnSubscribe.setOnClickListener {
            launchPurchaseFlow()
        }

        layoutExert.tvDisclaimer.apply {
            // LinkMovementMethod makes the links in the parsed HTML tappable.
            text = Html.fromHtml(context.getString(R.string.by_tapping_subscribe_button_you_will_be_charged), Html.FROM_HTML_MODE_LEGACY)
            movementMethod = LinkMovementMethod.getInstance()
        }

        // Re-submits the list each time iapList changes; the collection runs in the fragment's
        // lifecycleScope.
        mainViewModel.uiState.mapState(MainUiState::iapList)
            .onEach(subscriptionAdapter::submitList)
            .launchIn(lifecycleScope)

        // When ProFeatureGate reports unlocked, both the plan list and the footer are hidden.
        layoutExert.rvSubscription.isVisible = ProFeatureGate.isUnlocked().not()
        binding.viewFooter.isGone = ProFeatureGate.isUnlocked()

        // Listens for the result handed back on the NavBackStackEntry
        resultLiveData()?.observe(viewLifecycleOwner) { success ->
            if (pendingPurchase) {
                pendingPurchase = false
                logDebug(msg = "success=$success")

                // On a successful result, the purchase flow is retried with the current selection.
                if (success) {
                    launchPurchaseFlow()
                }
            }
        }
    }

    private fun launchPurchaseFlow() {

        logDebug()

        // The adapter's selectedPosition indexes iapList. An out-of-range index gives null, which
        // leads to the toast below.
        val iap = mainViewModel.uiState.value.iapList.getOrNull(subscriptionAdapter.selectedPosition)
        val productId = iap?.packageId
        val productDetails: ProductDetails? = products.find { productDetails -> productDetails.productId == productId }
        if (productDetails != null) {
            // Only the first subscription offer's token is used.
            val offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: ""

            val productDetailsParamsList = listOf(
                ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerToken)
                    .build()
            )

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(ArrayList(productDetailsParamsList))
                .build()

            // The outcome arrives asynchronously in onPurchasesUpdated.
            billingClient.launchBillingFlow(requireActivity(), billingFlowParams)
        } else {
            context?.toast("Not found!")
        }
    }

    companion object {
        /**
         * Passed to notifyItemRangeChanged so the adapter can tell a product-details refresh apart
         * from other changes.
         */
        private const val PAYLOAD_UPDATE_PRODUCTS = "PAYLOAD_UPDATE_PRODUCTS"
        private var closeLongPressCount = 0
    }
}
