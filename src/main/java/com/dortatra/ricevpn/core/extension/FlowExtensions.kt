/*
 * Flow operators for view state: most of them map each value to one property and drop repeats, so
 * collectors run only when that property changes.
 */
package com.dortatra.ricevpn.core.extension

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.map as mapFlow

/** One property of each state, emitted when it changes. */
fun <T, R> Flow<T>.select(selector: (T) -> R): Flow<R> = mapFlow { selector(it) }.distinctUntilChanged()

/**
 * The JVM name keeps this top-level form from clashing with the extension select, which compiles
 * to the same static signature.
 */
@JvmName("selectFrom")
fun <T, R> select(flow: Flow<T>, selector: (T) -> R): Flow<R> = flow.select(selector)

fun <T, R> Flow<T>.selectDistinct(selector: (T) -> R): Flow<R> = select(selector)

fun <T, R> Flow<T>.mapState(selector: (T) -> R): Flow<R> = select(selector)

/**
 * Nothing is filtered here: every upstream value is passed on, repeats included.
 */
fun <T, R> Flow<T>.mapProperty(selector: (T) -> R): Flow<R> = mapFlow { selector(it) }

fun <T, R> Flow<T>.distinctFromLast(selector: (T) -> R): Flow<R> = select(selector)

/**
 * Nulls are dropped after the distinct step, so the values A, null, A emit A twice.
 */
fun <T, R : Any> Flow<T>.selectNotNull(selector: (T) -> R?): Flow<R> = select(selector).filterNotNull()

fun <T, R> Flow<T>.map(selector: (T) -> R): Flow<R> = mapFlow { selector(it) }

/**
 * This emits the selected values, not the original elements, and it drops nulls.
 */
fun <T, R : Any> Flow<T>.distinctUntilChangedBy(selector: (T) -> R?): Flow<R> = selectNotNull(selector)

/** The events of one type, each mapped to one of its properties. */
inline fun <reified T, R> Flow<*>.filterIsInstanceWithValue(noinline selector: (T) -> R): Flow<R> =
    filterIsInstance<T>().mapFlow { selector(it) }

fun <T> Flow<T>.log(message: String): Flow<T> = onEach { AppLogger.d("$message: $it") }
