/*
 * Shows a subscription promotion: it connects to Play Billing, shows the promoted product's price,
 * counts down to the promotion's end date and starts the purchase when the user subscribes.
 * setupView creates the billing client and wires the UI. onBillingSetupFinished then loads the
 * product details that startPurchase later looks up. A subscribe tap sets purchaseRequested and
 * writes true to resultLiveData, and the observer on that value starts the billing flow.
 * onPurchasesUpdated hands the first completed purchase to the shared MainViewModel and closes the
 * dialog.
 */
package com.dortatra.ricevpn.presentations.promotion

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseBindingFragment
import com.dortatra.ricevpn.core.extension.distinctUntilChangedBy
import com.dortatra.ricevpn.databinding.DialogFragmentPromotionBinding
import com.dortatra.ricevpn.presentations.main.MainUiState
import com.dortatra.ricevpn.presentations.main.MainViewModel
import com.dortatra.ricevpn.presentations.main.PurchaseCompleted
import com.dortatra.ricevpn.core.extension.billing.ProductComparator
import com.dortatra.ricevpn.core.extension.billing.priceText
import com.dortatra.ricevpn.core.extension.billing.queryProductDetails
import com.dortatra.ricevpn.core.extension.resultLiveData
import com.dortatra.ricevpn.core.extension.toast
import dagger.hilt.android.AndroidEntryPoint
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import com.dortatra.ricevpn.core.extension.Logger

@AndroidEntryPoint
class PromotionDialogFragment : BaseBindingFragment<DialogFragmentPromotionBinding>(DialogFragmentPromotionBinding::inflate), PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Scoped to the main_nav_graph back-stack entry, so this instance is the one other
     * destinations in that graph get.
     */
    override val viewModel by hiltNavGraphViewModels<MainViewModel>(R.id.main_nav_graph)

    private lateinit var billingClient: BillingClient
    /**
     * Lets the resultLiveData observer act only on a value written after a subscribe tap here, not
     * on one it already holds when observation starts.
     */
    private var purchaseRequested: Boolean = false
    /**
     * Stays empty until billing setup has finished and the query returns; startPurchase shows "Not
     * found!" while it is empty.
     */
    private var productDetailsList: List<ProductDetails> = listOf()
    /**
     * Kept so a new promotion can cancel the previous countdown loop.
     */
    private var countdownJob: Job? = null

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Logger.log()
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            viewLifecycleScope.launch {
                // Uses the promotion present when setup finishes; if there is none yet, the list
                // stays empty, since this is the only place it is filled.
                val packageId = viewModel.uiState.value.promotion?.packageId ?: return@launch
                productDetailsList = queryProductDetails(billingClient, listOf(packageId)).sortedWith(ProductComparator())
                // Only the first product after sorting is priced, and the label keeps its layout
                // text when priceText yields null.
                productDetailsList.firstOrNull()?.let { priceText(it) }?.let {
                    binding.tvPrice.text = it
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        Logger.log()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, tokens: MutableList<Purchase>?) {
        // Any non-OK result, such as a user cancel, is ignored, and so are purchases that are not
        // yet PURCHASED.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
        tokens?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }?.let { token ->
            token.toString()
            Logger.log()
            // Runs in the activity's scope so the event is still sent after popBackStack below
            // removes this fragment; the 500 ms delay means it arrives after the dialog is gone.
            requireActivity().lifecycleScope.launch {
                delay(500)
                viewModel.sendEvent(PurchaseCompleted(token))
            }
            findNavController().popBackStack()
        }
    }

    override fun onDestroyView() {
        // Each new view builds its own client in setupView, so the old connection is closed here.
        billingClient.endConnection()
        super.onDestroyView()
    }

    override fun setupView(view: View) {
        // This fragment receives both purchase updates and connection callbacks, so these two
        // calls tie the client to the overrides above.
        billingClient = BillingClient.newBuilder(requireContext()).setListener(this).build()
        billingClient.startConnection(this)

        binding.btnClose.setOnClickListener {
            findNavController().popBackStack()
        }
        binding.btnSubscribe.setOnClickListener {
            purchaseRequested = true
            resultLiveData()?.value = true
        }
        val scaleSmallToLargeX = PropertyValuesHolder.ofFloat("scaleX", 1.05f)
        val scaleSmallToLargeY = PropertyValuesHolder.ofFloat("scaleY", 1.05f)
        // Pulses the label between normal size and 105% once per second, indefinitely.
        ObjectAnimator.ofPropertyValuesHolder(binding.labelGet50Off, scaleSmallToLargeX, scaleSmallToLargeY).apply {
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            start()
        }
        binding.tvTerms.run {
            text = Html.fromHtml(context.getString(R.string.by_tapping_subscribe_button_you_will_be_charged), Html.FROM_HTML_MODE_LEGACY)
            // Makes the links inside the HTML terms text tappable.
            movementMethod = LinkMovementMethod.getInstance()
        }
        // Reacts only when the promotion changes; an emission without toDate returns early and
        // leaves any running countdown alone.
        viewModel.uiState.distinctUntilChangedBy(MainUiState::promotion).onEach { promotion ->
            val endDate = promotion.toDate ?: return@onEach
            // Counts down to the end of the promotion, refreshed every second; a new promotion
            // stops the countdown of the one before.
            countdownJob?.cancel()
            countdownJob = viewLifecycleScope.launch {
                while (true) {
                    val date = Date()
                    // Whole seconds left, clamped at 0 so an expired promotion shows all zeros.
                    // For example, 93,784 s gives 1 day, 2 hours, 3 minutes and 4 seconds, shown
                    // as 01 02 03 04.
                    val timeLeftInSeconds = (endDate.time / 1000 - date.time / 1000).coerceAtLeast(0)
                    val day = timeLeftInSeconds / (60 * 60 * 24)
                    val hour = timeLeftInSeconds % (60 * 60 * 24) / (60 * 60)
                    val minutes = timeLeftInSeconds % (60 * 60) / 60
                    val seconds = timeLeftInSeconds % 60
                    // Each unit takes two digits; from 100 days on, tv1 gets more than one digit
                    // (123 days shows "12" and "3").
                    binding.viewDays.tv1.text = (day / 10).toString()
                    binding.viewDays.tv2.text = (day % 10).toString()
                    binding.viewHours.tv1.text = (hour / 10).toString()
                    binding.viewHours.tv2.text = (hour % 10).toString()
                    binding.viewMinutes.tv1.text = (minutes / 10).toString()
                    binding.viewMinutes.tv2.text = (minutes % 10).toString()
                    binding.viewSeconds.tv1.text = (seconds / 10).toString()
                    binding.viewSeconds.tv2.text = (seconds % 10).toString()
                    // Loops until cancelled by a newer promotion or by the view lifecycle ending.
                    delay(1000)
                }
            }
        }.launchIn(viewLifecycleScope)

        resultLiveData()?.observe(viewLifecycleOwner) { result ->
            if (purchaseRequested.not()) return@observe
            purchaseRequested = false
            Logger.log()
            if (result) {
                startPurchase()
            }
        }
    }

    private fun startPurchase() {
        // Matches by the current promotion's packageId, so a product loaded for an earlier
        // promotion is not found.
        val offerId = viewModel.uiState.value.promotion?.packageId
        val product = offerId?.let { id ->
            productDetailsList.firstOrNull {
                it.productId == id
            }
        }
        if (product == null) {
            context?.toast("Not found!")
            return
        }
        // Uses the first subscription offer's token, or an empty string if the product has no
        // subscription offers.
        val offerToken = product.subscriptionOfferDetails?.firstOrNull()?.offerToken.orEmpty()

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product)
                .setOfferToken(offerToken)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // The outcome comes back through onPurchasesUpdated.
        billingClient.launchBillingFlow(requireActivity(), billingFlowParams)
    }
}
