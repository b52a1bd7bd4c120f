/*
 * Shows a language picker and saves the choice. The fragment reads the stored language once and
 * passes it to an adapter that lists English and Vietnamese and tracks which one is highlighted.
 * The starting highlight is the stored value, else ProFeatureGate.language, else the first item.
 * Tapping a row changes the adapter's selection, redraws the rows and arms the Next button through
 * the fragment. Next writes the selection to ProFeatureGate and preferences, then goes back.
 */
package com.dortatra.ricevpn.presentations.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DividerItemDecoration
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.core.base.BaseFragment
import com.dortatra.ricevpn.core.base.BaseViewHolder
import com.dortatra.ricevpn.core.base.BaseViewModel
import com.dortatra.ricevpn.core.util.AppConstants.Language
import com.dortatra.ricevpn.data.preferences.PreferencesManager
import com.dortatra.ricevpn.databinding.FragmentLanguageBinding
import com.dortatra.ricevpn.databinding.ItemLanguageBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import com.dortatra.ricevpn.core.util.ProFeatureGate
import com.dortatra.ricevpn.data.preferences.PreferenceKeys

@AndroidEntryPoint
class LanguageFragment :
    BaseFragment<FragmentLanguageBinding>(FragmentLanguageBinding::inflate) {

    @Inject
    lateinit var storeManager: PreferencesManager

    // Stored language, or null when none has been saved yet
    private val language by lazy {
        // runBlocking holds the thread that first reads this property, here the main thread in
        // onViewCreated, until the read finishes; an empty default stands for nothing saved.
        runBlocking {
            val language = storeManager.read(PreferenceKeys.LANGUAGE_KEY, "")
            // valueOf throws IllegalArgumentException if the stored text matches no Language
            // constant.
            if (language != "") Language.valueOf(language) else null
        }
    }

    override fun onViewCreated(view: View) {
        with(binding) {
            btnLeft
                .apply {
                    // A missing activity or extra counts as false, so the back button shows unless
                    // the intent says the app is launching.
                    val isLaunching = activity?.intent?.getBooleanExtra("EXTRA_IS_LAUNCHING", false) ?: false
                    isVisible = !isLaunching
                }
                .setOnClickListener(::onViewClick)

            // With a stored language, Next gets its listener and white text now; without one it
            // stays non-clickable until a row is tapped.
            language?.also {
                enableNextButton()
            } ?: run {
                btnNext.isClickable = false
            }

            // Enabled in both cases; whether a tap does anything depends on enableNextButton
            // having set the listener.
            btnNext.isEnabled = true

            // The adapter gets the same stored value so its first highlight matches what was
            // saved.
            val rvLanguageAdapter = LanguageAdapter(this@LanguageFragment, language)

            rvLanguage.apply {
                adapter = rvLanguageAdapter
                setHasFixedSize(true)
                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            }
        }
    }

    private fun onViewClick(v: View) {
        when (v.id) {
            BACK_PRESSED_ID -> {
                onBackPressed()
            }
        }
    }

    /**
     * Runs again on every row tap; each call replaces the earlier listener rather than adding
     * another.
     */
    private fun enableNextButton() {
        binding
            .btnNext
            .apply {
                isClickable = true
                setTextColor(ContextCompat.getColor(context, R.color.white))
                setOnClickListener {
                    lifecycleScope.launch {
                        val rvLanguageAdapter = binding.rvLanguage.adapter as LanguageAdapter
                        // Reads the highlighted row's language back from the adapter; a null
                        // selection saves nothing and stays on this screen.
                        val language = rvLanguageAdapter.getSelectedLanguage() ?: return@launch
                        // The in-memory value is set before the preference write.
                        ProFeatureGate.language = language
                        storeManager.save(PreferenceKeys.LANGUAGE_KEY, language.name)
                        // On as back goes: to onboarding during launch, else out of this screen.
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                    }
                }
            }
    }

    override val viewModel: BaseViewModel by viewModels()


    companion object {
        private const val DEFAULT_LANGUAGE_INDEX = 0
        private val BACK_PRESSED_ID = R.id.btn_left
    }


    class LanguageAdapter(
        private val fragment: LanguageFragment,
        private val language: Language?
    ) : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {
        var items = mutableListOf(Language.English, Language.Vietnamese)
        /**
         * Example: with nothing stored and ProFeatureGate.language null, this is items[0],
         * English.
         */
        private var selectedLanguage: Language? =
            language ?: ProFeatureGate.language ?: items[DEFAULT_LANGUAGE_INDEX]

        fun getSelectedLanguage(): Language? {
            return selectedLanguage
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
            return LanguageViewHolder(
                ItemLanguageBinding::inflate, parent, false
            ).apply {
                // Redraws every row, 0 to 2 here, so the old highlight clears and the new one
                // shows; the true payload marks a partial update.
                onItemSelected = { it ->
                    selectedLanguage = it
                    notifyItemRangeChanged(0, items.size, true)
                    fragment.enableNextButton()
                }
            }
        }

        override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount() = items.size


        inner class LanguageViewHolder(
            inflater: (LayoutInflater, ViewGroup?, Boolean) -> ItemLanguageBinding,
            parent: ViewGroup?, attachToParent: Boolean
        ) : BaseViewHolder<ItemLanguageBinding, Language>(
            inflater, parent, attachToParent
        ) {
            /**
             * Colours are resolved once per holder, from the fragment's root view context.
             */
            private val backgroundItemColor by lazy {
                ContextCompat.getColor(fragment.binding.root.context, R.color.color_background_item)
            }

            private val brandColor by lazy {
                ContextCompat.getColor(fragment.binding.root.context, R.color.brand_secondary)
            }

            override fun bind(data: Language) {
                with(binding) {
                    tvTitle.setText(data.resId)

                    // Each bind resets a row to the unselected look first because holders are
                    // recycled; without this, a reused row could keep another language's
                    // highlight.
                    root.setBackgroundColor(backgroundItemColor)
                    imgRight.setButtonDrawable(R.drawable.unselected_th)

                    if (selectedLanguage == data) {
                        root.setBackgroundColor(brandColor)
                        imgRight.setButtonDrawable(R.drawable.select_th)


                    }

                    imgFlag.setImageResource(data.flag)
                    // The click handler is set again on every bind so a recycled row reports the
                    // language it now shows.
                    root.setOnClickListener { onItemSelected?.invoke(data) }
                }
            }
        }
    }
}
