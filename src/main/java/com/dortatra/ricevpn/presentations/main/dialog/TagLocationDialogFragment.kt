/*
 * Shows a list of tags and navigates onward with the one the user taps. Setup wires the toolbar
 * back button, then builds the list with a divider, then feeds the view model's tags into the
 * adapter while viewScope lives. A tap builds a TagSelectedAction carrying the Streaming ordinal
 * and the tapped tag.
 */
package com.dortatra.ricevpn.presentations.main.dialog

import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import com.dortatra.ricevpn.R
import com.dortatra.ricevpn.TagSelectedAction
import com.dortatra.ricevpn.core.base.BaseFragment
import com.dortatra.ricevpn.core.extension.map
import com.dortatra.ricevpn.data.model.BestEnum
import com.dortatra.ricevpn.data.model.Tag
import com.dortatra.ricevpn.databinding.DialogFragmentTagLocationBinding
import com.dortatra.ricevpn.presentations.main.adapter.TagAdapter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class TagLocationDialogFragment : BaseFragment<DialogFragmentTagLocationBinding>(DialogFragmentTagLocationBinding::inflate) {

    /**
     * viewModels() scopes the view model to this fragment, so loaded tags survive configuration
     * changes.
     */
    override val viewModel: TagLocationViewModel by viewModels()

    override fun onViewCreated(view: View) {
        binding.toolbar.setOnLeftButtonClick {
            findNavController().popBackStack()
        }

        binding.rvTag.apply {
            setHasFixedSize(true)
            // Each row tap calls handleItemClicked with that row's tag.
            adapter = TagAdapter(::handleItemClicked)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                // If the drawable resolves to null, the default divider stays.
                ContextCompat.getDrawable(context, R.drawable.divider_vertical_8)?.let {
                    setDrawable(it)
                }
            })
        }

        // This cast holds only because the adapter was set to a TagAdapter just above, so this
        // line must stay after that block.
        val tagAdapter = binding.rvTag.adapter as TagAdapter
        viewModel.tagState.map(TagState::tags)
            .onEach(tagAdapter::submitList)
            .launchIn(viewScope)
    }

    private fun handleItemClicked(tag: Tag) {
        // The receiver gets the ordinal as an int, so reordering BestEnum changes the value sent.
        val action = TagSelectedAction(BestEnum.Streaming.ordinal, tag)
        findNavController().navigate(action)
    }
}
