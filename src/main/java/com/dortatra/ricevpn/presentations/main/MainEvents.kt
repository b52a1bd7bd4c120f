package com.dortatra.ricevpn.presentations.main

import com.android.billingclient.api.Purchase
import com.dortatra.ricevpn.core.base.UiEvent
import com.dortatra.ricevpn.data.model.BestEnum
import com.dortatra.ricevpn.data.model.VpnServer
import org.strongswan.android.logic.VpnStateService

/** What the screens ask MainViewModel to do. */
sealed class MainAction {
    object Refresh : MainAction()
    data class SelectServer(val server: VpnServer) : MainAction()
    data class ConnectionTypeSelected(val connection: BestEnum) : MainAction()
    object ConnectButtonTapped : MainAction()
    object SwapButtonTapped : MainAction()
    data class PurchaseCompleted(val purchase: Purchase) : MainAction()
}

typealias SelectServerAction = MainAction.SelectServer
typealias SelectBestAction = MainAction.ConnectionTypeSelected
typealias PurchaseCompleted = MainAction.PurchaseCompleted

/** What the screens tell MainViewModel. */
sealed class MainEvent {
    object Logout : MainEvent()
    object Delete : MainEvent()
}

/** The VPN state the Home tab reports. */
data class MainUiEvent(val state: VpnStateService.State)

/** The QR dialog confirmed another device's sign-in. */
object QrCodeScanFinished

/** What MainViewModel sends its screens; one sent while they are away is replayed on return. */
interface UiCommand : UiEvent

data class OpenTabEvent(val tab: Tab) : UiCommand
typealias NavigateCommand = OpenTabEvent

/** True after a purchase is registered; false once the session is reset (logout, delete). */
data class PaymentResultEvent(val showPaymentSuccess: Boolean) : UiCommand
typealias LoadingCommand = PaymentResultEvent

data class ShowMessageEvent(val message: String) : UiCommand
typealias ShowErrorCommand = ShowMessageEvent

object LoginSuccessEvent : UiCommand

/** The server to use is chosen: the Home tab (re)connects to it. */
object StartVpnCommand : UiCommand
val ResultCommand = StartVpnCommand

class DismissCommand : UiCommand

sealed class MainUiCommand : UiCommand {
    /** Loads the packages and the user (anonymous or signed in). */
    object RetrieveUserInfoCommand : MainUiCommand()
    /** Asks the main screen to show the exit sheet. */
    object ExitAppCommand : MainUiCommand()
    data class LocationSegmentCheckedCommand(val isChecked: Boolean) : MainUiCommand()
}
