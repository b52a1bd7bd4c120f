package com.dortatra.ricevpn.data.event

class AppEvents {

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
