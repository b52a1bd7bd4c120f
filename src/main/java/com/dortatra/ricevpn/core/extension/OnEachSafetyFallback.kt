/*
 * Acts as a flow catch handler that logs a caught error and ends the flow quietly. It emits
 * nothing and returns Unit, so the collector sees normal completion instead of the exception.
 * invoke builds a fresh instance for each error, stores the cause on it and runs its single-state
 * invokeSuspend, which never suspends.
 */
package com.dortatra.ricevpn.core.extension

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.DebugMetadata
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function3
import kotlinx.coroutines.flow.FlowCollector

@DebugMetadata(
    f = "FlowExtension.kt",
    l = [],
    m = "invokeSuspend",
    c = "com.dortatra.ricevpn.core.extension.FlowExtensionKt\$onEachSafety\$1",
)
internal class OnEachSafetyFallback(completion: Continuation<Any>?) :
    SuspendLambda(3, completion),
    Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(
        flowCollector: Any?,
        error: Any?,
        continuation: Any?,
    ): Any? {
        return invoke(
            flowCollector as FlowCollector<Any?>,
            error as Throwable,
            continuation as Continuation<Unit>,
        )
    }

    operator fun invoke(
        flowCollector: FlowCollector<Any?>,
        error: Throwable?,
        continuation: Continuation<Unit>?,
    ): Any? {
        // A fresh instance holds the cause for this call only, so the handler object itself keeps
        // no error between calls.
        val fallback =
            OnEachSafetyFallback(
                continuation as Continuation<Any>?,
            )
        fallback.cause = error
        return fallback.invokeSuspend(Unit)
    }

    private var label = 0
    private var cause: Throwable? = null
    override fun invokeSuspend(obj: Any?): Any? {
        // The body has no suspension point, so any nonzero label is an unexpected resumption and
        // is rejected.
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        ResultKt.throwOnFailure(obj)
        // The !! makes a null cause throw NullPointerException here, before any logging.
        cause!!.localizedMessage
        AppLogger.logError(arrayOf<Any?>())
        return Unit
    }
}
