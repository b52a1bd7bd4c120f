/*
 * Keeps one selected index over a plain list of Iap plans and rebinds only the old and new rows on
 * a tap. Each bind matches its plan to a ProductDetails by packageId to show the store price and a
 * per-month price. Both the selection and the product list are read at bind time.
 */
package com.dortatra.ricevpn.presentations.main.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.ProductDetails
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseViewHolder
import com.dortatra.ricevpn.core.extension.billing.priceText
import com.dortatra.ricevpn.core.extension.billing.renewalPhase
import com.dortatra.ricevpn.data.model.Iap
import com.dortatra.ricevpn.databinding.ItemSubscriptionNewBinding
import java.util.Currency
import java.util.Locale

/**
 * The plans of the packages call, one row each; the store's prices fill in once [products]
 * arrive. A tap selects a row and hands its plan to [onPlanSelected], as does a new list for the
 * plan it preselects (the best one, else the first).
 */
class SubscriptionAdapter(
    private val onPlanSelected: (Iap) -> Unit = EmptyPlanCallback.INSTANCE
) : RecyclerView.Adapter<SubscriptionAdapter.PlanViewHolder>() {

    private var plans: List<Iap> = emptyList()
    /**
     * Read on each bind; assigning a new list does not by itself rebind the rows.
     */
    var products: List<ProductDetails> = emptyList()
    var selectedPosition = 0
        private set

    fun submitList(list: List<Iap>) {
        plans = list
        // indexOfFirst gives -1 when no plan is marked best, which becomes 0: plans [basic,
        // pro(best)] select 1, and plans with no best select 0.
        selectedPosition = list.indexOfFirst { it.isBest == true }.coerceAtLeast(0)
        notifyDataSetChanged()
        // An empty list selects nothing and makes no callback.
        list.getOrNull(selectedPosition)?.let(onPlanSelected)
    }

    override fun getItemCount() = plans.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PlanViewHolder(ItemSubscriptionNewInflater.INSTANCE(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) = holder.bind(plans[position])

    inner class PlanViewHolder(binding: ItemSubscriptionNewBinding) : BaseViewHolder<ItemSubscriptionNewBinding, Iap>(binding) {
        init {
            binding.root.setOnClickListener {
                // NO_POSITION while the row is being removed or the list awaits layout; such taps
                // are ignored.
                val position = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: return@setOnClickListener
                val previous = selectedPosition
                selectedPosition = position
                // Both rows rebind, so the old one drops its selected state and the new one gets
                // it; a tap on the already selected row still reports the plan again.
                notifyItemChanged(previous)
                notifyItemChanged(position)
                onPlanSelected(plans[position])
            }
        }

        override fun bind(data: Iap) = with(binding) {
            val context = root.context
            root.isSelected = bindingAdapterPosition == selectedPosition
            tvName.text = data.name
            val trialDays = data.freeTrialDay ?: 0
            tvLabel.isVisible = trialDays > 0
            tvLabel.text = context.getString(R.string.free_trial_days, trialDays)
            // No matching store product leaves the price and per-month texts empty.
            val product = products.firstOrNull { it.productId == data.packageId }
            tvPrice.text = product?.let(::priceText).orEmpty()
            val phase = product?.let(::renewalPhase)
            val months = data.duration ?: 0
            // Micros over a million over months: 59,990,000 micros for 12 months gives 4.99916,
            // printed as 5.00 after the currency symbol; Locale.US keeps the dot as the decimal
            // separator.
            tvPerMonth.text = if (phase == null || months <= 0) "" else context.getString(
                R.string.price_per_month,
                Currency.getInstance(phase.priceCurrencyCode).symbol +
                    String.format(Locale.US, "%.2f", phase.priceAmountMicros / 1e6 / months)
            )
        }
    }
}
