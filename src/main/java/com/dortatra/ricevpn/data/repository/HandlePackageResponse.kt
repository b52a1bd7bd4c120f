/*
 * Stores a package response in the repository's IAP and promotion state.
 */
package com.dortatra.ricevpn.data.repository

import com.dortatra.ricevpn.data.model.response.PackageResponse

internal fun UserRepositoryImpl.handlePackageResponse(response: PackageResponse) {
    iapList.value = response.iap ?: emptyList()
    // Only the first promotion is kept; a null or empty list gives null.
    promotionInfo.value = response.promotion?.firstOrNull()
}
