/*
 * Fetches package data for Android and emits it once; any exception from the call reaches the
 * collector.
 */
package com.dortatra.ricevpn.data.repository

import com.dortatra.ricevpn.data.model.response.PackageResponse
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<PackageResponse>.getPackageInfosFlow(repo: UserRepositoryImpl) {
    val response = repo.userApi.packages(os = "android")
    emit(response.data)
}
