package com.dortatra.ricevpn.data.repository

import com.dortatra.ricevpn.data.model.VpnServer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import logging.LoggerFactory

public fun ServerRepositoryImpl.getStaticIps(
    keyword: String,
    page: Int
): Flow<List<VpnServer>> = flow {
    Thread.currentThread().name

    LoggerFactory.getLogger()
    val response = userApi.getStaticIpServers(
        keyword = keyword,
        pageNum = page,
        pageSize = 20,
        source = "android"
    )

    val raw = response.data

    // Number consecutive servers of the same state
    if (raw.isNotEmpty()) {
        // A server sharing its predecessor's state gets that index plus one, and others keep
        // theirs. States A,A,A,B starting from index 0 give 0,1,2, with B unchanged.
        for (i in 1 until raw.size) {
            if (raw[i - 1].state == raw[i].state) {
                raw[i].index = raw[i - 1].index + 1
            }
        }
    }

    processServers(raw)
    emit(raw)
}
