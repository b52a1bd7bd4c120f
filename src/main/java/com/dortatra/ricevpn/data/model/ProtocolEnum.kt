package com.dortatra.ricevpn.data.model

/** Stored by ordinal: the order is part of the stored setting. */
enum class ProtocolEnum {
    IKEv2,
    Wireguard,
    OpenVPN
}
