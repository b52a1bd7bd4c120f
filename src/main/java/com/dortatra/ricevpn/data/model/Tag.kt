package com.dortatra.ricevpn.data.model

import com.google.gson.annotations.SerializedName as b_2
import java.io.Serializable

data class Tag(
    @b_2("id") val id: String,
    @b_2("name") val name: String?,
) : Serializable
