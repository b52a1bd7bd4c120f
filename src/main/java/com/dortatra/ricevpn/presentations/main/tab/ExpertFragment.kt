/*
 * Shows subscription plans and buys them through Google Play Billing. When the view is set up, it
 * opens a billing connection and fills the plan list from the view model. Once the plan list is
 * non-empty and billing setup has succeeded, it queries product details and passes them to the
 * adapter. The subscribe button starts a purchase for the selected row, and each purchase result
 * goes to the view model as a PurchaseCompleted intent. The replayed billingSetupFinished flow
 * joins the setup callback to the list stream, so either one can arrive first.
 */
package com.dortatra.ricevpn.presentations.main.tab

import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.core.view.isVisible
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseError
import com.dortatra.ricevpn.core.base.BaseFragment
import com.dortatra.ricevpn.core.extension.log
import com.dortatra.ricevpn.core.extension.select
import com.dortatra.ricevpn.core.extension.selectDistinct
import com.dortatra.ricevpn.databinding.FragmentExpertBinding
import com.dortatra.ricevpn.databinding.LayoutExpertBinding
import com.dortatra.ricevpn.presentations.main.MainUiState
import com.dortatra.ricevpn.presentations.main.MainViewModel
import com.dortatra.ricevpn.presentations.main.PurchaseCompleted
import com.dortatra.ricevpn.presentations.main.adapter.SubscriptionAdapter
import dagger.hilt.android.AndroidEntryPoint
import com.dortatra.ricevpn.core.extension.resultLiveData
import com.dortatra.ricevpn.core.extension.billing.priceText
import com.dortatra.ricevpn.core.extension.billing.queryProductDetails
import com.dortatra.ricevpn.core.extension.toast
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import com.dortatra.ricevpn.core.extension.Logger

/**
 * The fragment is its own listener for both billing connection state and purchase updates, so
 * setupViews passes this to both the builder and startConnection.
 */
@AndroidEntryPoint
class ExpertFragment :
    BaseFragment<FragmentExpertBinding>(FragmentExpertBinding::inflate),
    BillingClientStateListener,
    PurchasesUpdatedListener {

    override val viewModel: MainViewModel by hiltNavGraphViewModels(R.id.main_nav_graph)
    /**
     * A new client is built on each setupViews call and released in onDestroyView.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Holds the most recent query result, which purchaseProduct matches by productId; it stays
     * empty until that query finishes, so a tap before then shows the "Not found!" toast.
     */
    private var productDetails: List<ProductDetails> = emptyList()
    /**
     * The result observer acts only while this is true and clears it before retrying, so one
     * request triggers at most one retry.
     */
    private var purchaseRequested = false
    /**
     * Replay 1 keeps the setup signal, so a plan list that arrives later still triggers the query;
     * the extra buffer lets tryEmit succeed from the billing callback without suspending.
     */
    private val billingSetupFinished = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 1)

    override fun setupViews(view: View) {
        billingClient = BillingClient.newBuilder(requireContext())
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(this)

        layoutExert.rvSubscription.apply {
            setHasFixedSize(true)
            // The adapter calls this with the chosen item, and a null trial length counts as zero:
            // for example, 7 days shows the free-trial label, while 0 or null shows the subscribe
            // label.
            adapter = SubscriptionAdapter {
                val text = it.freeTrialDay.let {
                    if (0 < (it ?: 0)) {
                        context.getString(R.string.start_free_trial_now)
                    } else context.getString(R.string.subscribe_now)
                }
                binding.btnSubscribe.text = text
            }
        }

        binding.btnSubscribe.setOnClickListener {
            purchaseProduct()
        }

        layoutExert.tvDisclaimer.apply {
            text = Html.fromHtml(
                context.getString(R.string.by_tapping_subscribe_button_you_will_be_charged),
                Html.FROM_HTML_MODE_LEGACY
            )
            movementMethod = LinkMovementMethod.getInstance()
        }

        // Each emitted plan list goes to the adapter through submitList, bound to the view
        // lifecycle scope.
        mainViewModel.uiState.select(MainUiState::iapList)
            .onEach(subscriptionAdapter::submitList)
            .launchIn(viewLifecycleScope)

        mainViewModel.uiState.selectDistinct(MainUiState::userInfo).onEach {
            // A null userInfo counts as not premium, so the plans and footer show and the
            // congratulation label is hidden.
            layoutExert.labelCongratulation.isVisible = it?.isPremium == true
            layoutExert.rvSubscription.isVisible = it?.isPremium != true
            binding.viewFooter.isVisible = it?.isPremium != true
        }.launchIn(viewLifecycleScope)

        mainViewModel.uiState.selectDistinct(MainUiState::iapList)
            .filter { it.isNotEmpty() }
            .flatMapLatest { productIds ->
                billingSetupFinished
                    .log("[EXPERT - onBillingSetupFinishedTrigger] ===> productIds = $productIds")
                    .onEach {
                        // Items with no packageId are skipped and never queried.
                        val packageIds = productIds.mapNotNull { it.packageId }
                        val productDetails =
                            queryProductDetails(billingClient, packageIds)
                        this@ExpertFragment.productDetails = productDetails
                        productDetails.forEach {
                            Logger.d("[EXPERT - onBillingSetupFinishedTrigger] ===> package_id = ${it.productId} ${priceText(it)}")
                        }
                        subscriptionAdapter.products = productDetails
                        // Every current row is notified with this payload string, so its bind call
                        // receives the product update.
                        subscriptionAdapter.notifyItemRangeChanged(
                            0,
                            subscriptionAdapter.itemCount,
                            "PAYLOAD_UPDATE_PRODUCTS"
                        )
                    }
            }.launchIn(viewLifecycleScope)

        // If resultLiveData returns null, no observer is attached; a true result retries the
        // purchase only while a request is pending.
        resultLiveData()?.apply {
            observe(viewLifecycleOwner) {
                if (purchaseRequested) {
                    purchaseRequested = false
                    Logger.d("purchaseRequested $it")
                    if (it) purchaseProduct()
                    else Unit
                }
            }
        }
    }

    override fun onError(error: BaseError) {}

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Logger.d("[EXPERT - onBillingSetupFinished][${Thread.currentThread().name}] ===> responseCode = ${billingResult.responseCode}")
        // Only an OK response emits the signal. Any other code, or a disconnect, which is only
        // logged, leaves the product query waiting.
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                // The billing client is ready.
                billingSetupFinished.tryEmit(Unit)
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        Logger.d("onBillingServiceDisconnected")
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Whatever the result code, a non-empty list sends only its first purchase on, and a null
        // list does nothing.
        purchases?.firstOrNull()?.apply {
            Logger.d("[EXPERT - onPurchasesUpdated]: ===> $this")
            mainViewModel.onIntent(PurchaseCompleted(this))
        }
    }

    private fun purchaseProduct() {

        // The selected adapter position indexes the view model's plan list. An out-of-range
        // position, a missing packageId, or no matching product detail all end in the toast.
        mainViewModel.uiState.value.iapList.getOrNull(subscriptionAdapter.selectedPosition)?.packageId?.let {
            val productDetails = productDetails.firstOrNull { product ->
                it == product.productId
            } ?: return@let null
            // The last entry of the subscription offer list is the one used.
            val offerToken = productDetails.subscriptionOfferDetails?.lastOrNull()?.offerToken ?: ""
            val productDetailsParamsList =
                listOf(
                    ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build()
                )

            val billingFlowParams =
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()

            // Launch the billing flow
            billingClient.launchBillingFlow(requireActivity(), billingFlowParams)
        } ?: context?.toast("Not found!")
    }

    override fun onDestroyView() {
        // This ends the connection opened in setupViews, so each view's client is closed with that
        // view.
        billingClient.endConnection()
        super.onDestroyView()
    }

    override val mainViewModel: MainViewModel
        get() = viewModel

    private val layoutExert: LayoutExpertBinding
        get() = binding.layoutExert

    /**
     * The cast relies on the adapter set in setupViews, so any access before then fails.
     */
    private val subscriptionAdapter: SubscriptionAdapter
        get() = layoutExert.rvSubscription.adapter as SubscriptionAdapter
}
