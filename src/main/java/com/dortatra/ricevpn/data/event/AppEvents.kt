package com.dortatra.ricevpn.data.event

import com.dortatra.ricevpn.core.extension.AppLogger
import javax.inject.Inject
import javax.inject.Singleton

/** The app's analytics events; with no analytics service here they go to the log. */
@Singleton
class AppEvents @Inject constructor() {

    fun logEvent(event: Event, params: Map<String, Any?>) {
        AppLogger.d("event ${event.name} $params")
    }

    fun send(event: Event, params: Map<String, Any?>) = logEvent(event, params)

    fun track(event: Event, params: Map<String, Any?>) = logEvent(event, params)

    /**
     * Each constant's name is its declared identifier, so renaming one changes name().
     */
    enum class Event {
        CheckVPNList,
        ClickCountry,
        SelectVPN,
        TryConnect,
        ConnectSuccess,
        ConnectFail,
        Disconnect,
        ShowSubscription,
        ClickTryFree,
        Subscribed,
    }
}

/** The same events under the name some screens inject them by. */
typealias AppEventBus = AppEvents
