package com.dortatra.ricevpn.core.extension

import timber.log.Timber

/**
 * The app's one logger, on Timber. The other logging names the files use stand for it (see the
 * type aliases below); the calls without arguments log the calling thread.
 */
object AppLogger {
    fun e(throwable: Throwable) = Timber.e(throwable)
    fun e(message: String) = Timber.e(message)
    fun d(message: String) = Timber.d(message)

    fun tag(tag: String): AppLogger {
        Timber.tag(tag)
        return this
    }

    fun log() = Timber.d("thread %s", Thread.currentThread().name)
    fun debug() = log()
    fun auto() = log()
    fun trace() = log()
    fun stopTrace() = log()
    fun logDebug() = log()
    fun getLogger() = this
    fun logStackTrace() = Timber.d(Throwable("stack trace"))

    fun error(args: Array<out Any?>) = Timber.e(args.joinToString())
    fun logError(args: Array<out Any?>) = error(args)
}

typealias LoggerFactory = AppLogger
typealias Logger = AppLogger
typealias LogWriter = AppLogger
typealias Tracer = AppLogger

fun logDebug(msg: String = "") = if (msg.isEmpty()) AppLogger.log() else AppLogger.d(msg)
