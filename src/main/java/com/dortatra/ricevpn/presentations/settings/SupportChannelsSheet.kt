/*
 * Sets a Zendesk anonymous identity carrying the loaded user's email when the sheet is created,
 * then wires three buttons that open Zendesk's new-request, request-list and live-chat screens.
 * The identity is set in onCreate, before the view exists, so it is in place before any button can
 * be pressed.
 */
package com.dortatra.ricevpn.presentations.settings

import android.os.Bundle
import android.view.View
import com.dortatra.ricevpn.core.base.BaseBottomSheet
import com.dortatra.ricevpn.data.repository.UserRepository
import com.dortatra.ricevpn.databinding.SheetSupportChannelsBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import zendesk.chat.ChatEngine
import zendesk.core.AnonymousIdentity
import zendesk.core.Identity
import zendesk.core.Zendesk
import zendesk.messaging.MessagingActivity
import zendesk.support.request.RequestActivity
import zendesk.support.requestlist.RequestListActivity

@AndroidEntryPoint
class SupportChannelsSheet :
    BaseBottomSheet<SheetSupportChannelsBinding>(SheetSupportChannelsBinding::inflate) {

    @Inject
    lateinit var userRepos: UserRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When userInfo holds no value yet, this step is skipped and no identity is set by this
        // sheet.
        userRepos.userInfo.value?.let {
            val user: Identity = AnonymousIdentity.Builder().withEmailIdentifier(it.email).build()
            Zendesk.INSTANCE.setIdentity(user)
        }
    }

    override fun onViewCreated(view: View) {
        binding.btnCreateTicket.setOnClickListener {
            RequestActivity.builder().show(requireContext())
        }
        binding.btnMyTickets.setOnClickListener {
            RequestListActivity.builder().show(requireContext())
        }
        binding.btnLive.setOnClickListener {
            // Only the chat engine is passed to the messaging screen.
            MessagingActivity.builder().withEngines(ChatEngine.engine()).show(requireContext())
        }
    }
}
