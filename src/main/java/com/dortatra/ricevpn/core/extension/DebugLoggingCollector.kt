/*
 * Works as a suspend lambda of arity 2 that runs once per flow value. invoke makes a copy through
 * create with the value and continuation, then runs that copy's invokeSuspend, which has a single
 * state and never suspends.
 */
package com.dortatra.ricevpn.core.extension

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.DebugMetadata
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

/**
 * Body of the debug operator: calls the debug logger for each incoming value.
 */
@DebugMetadata(
    f = "FlowExtension.kt",
    l = [],
    m = "invokeSuspend",
    c = "com.dortatra.ricevpn.core.extension.FlowExtensionKt\$debug\$1",
)
internal class DebugLoggingCollector(
    val message: String?,
    completion: Continuation<Any>?,
) : SuspendLambda(2, completion),
    Function2<Any?, Continuation<Unit>?, Any?> {
    var value: Any? = null

    override fun create(
        obj: Any?,
        continuation: Continuation<*>?,
    ): Continuation<Unit> {
        // create returns a fresh copy so that each value gets its own frame. The copy carries over
        // message, and the incoming value is stored on it.
        val collector = DebugLoggingCollector(message, continuation as Continuation<Any?>?)
        collector.value = obj
        return collector as Continuation<Unit>
    }

    override fun invoke(
        value: Any?,
        continuation: Continuation<Unit>?,
    ): Any? = (create(value, continuation) as DebugLoggingCollector).invokeSuspend(Unit)

    private var label = 0

    override fun invokeSuspend(result: Any?): Any? {
        // The body has no suspension point, so any nonzero label means an unexpected resumption,
        // and it is rejected.
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        ResultKt.throwOnFailure(result)
        LoggerFactory.logDebug()
        return Unit
    }
}
