package com.dortatra.ricevpn.data.repository

import com.dortatra.ricevpn.data.model.VpnServer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import logging.LoggerFactory

/**
 * Each collection sends a new request. A failing call throws to the collector and nothing is
 * emitted.
 */
public fun ServerRepositoryImpl.getLocations(
    category: String?,
    tagId: String?,
    keyword: String,
    page: Int
): Flow<List<VpnServer>> = flow {
    Thread.currentThread().name

    LoggerFactory.getLogger()
    val response = userApi.getServers(
        keyword = keyword,
        pageNum = page,
        pageSize = 20,
        source = "android",
        // A tag filter takes precedence over the category
        category = if (tagId != null) null else category,
        tagId = tagId
    )

    val raw = response.data
    processServers(raw)
    emit(raw)
}
