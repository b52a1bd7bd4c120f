package com.dortatra.ricevpn.data.repository

import com.dortatra.ricevpn.data.model.VpnServer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import logging.LoggerFactory

public fun ServerRepositoryImpl.getFavorites(
    keyword: String,
    page: Int
): Flow<List<VpnServer>> = flow {

    Thread.currentThread().name
    LoggerFactory.getLogger()
    val response = userApi.favorites(
        keyword = keyword,
        pageNum = page,
        pageSize = 20,
        source = "android"
    )

    val raw = response.data
    // processServers runs before emit, so collectors get the list after it has been processed.
    processServers(raw)
    emit(raw)
}
