package com.dortatra.ricevpn.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import logging.LoggerFactory

public fun ServerRepositoryImpl.getTags(): Flow<List<String>> = flow {

    Thread.currentThread().name
    LoggerFactory.getLogger()
    // This is sent on each collection. A failing call throws to the collector and emits nothing.
    val response = userApi.getTags()
    val tags = response.data
    emit(tags)
}
