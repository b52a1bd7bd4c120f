/*
 * Acts as a flow catch handler: it logs the caught error and then emits a fixed default value
 * downstream in place of the failed upstream. Each invoke builds a fresh instance that holds its
 * own label, collector and cause, so one handler object can serve many collections. invokeSuspend
 * is a two-state machine. State 0 logs and emits, and state 1 is the resumption after that emit
 * suspended.
 */
package com.dortatra.ricevpn.core.extension

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.CoroutineSingletons
import kotlin.coroutines.jvm.internal.DebugMetadata
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function3
import kotlinx.coroutines.flow.FlowCollector

@DebugMetadata(
    f = "FlowExtension.kt",
    l = [17],
    m = "invokeSuspend",
    c = "com.dortatra.ricevpn.core.extension.FlowExtensionKt\$catchReturn\$1",
)
internal class CatchReturnFallback(
    val defaultValue: Any?,
    completion: Continuation<Any>?,
) : SuspendLambda(3, completion),
    Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(
        flowCollector: Any?,
        error: Any?,
        continuation: Any?,
    ): Any? = invoke(
        flowCollector as FlowCollector<Any?>,
        error as Throwable,
        continuation as Continuation<Unit>,
    )

    operator fun invoke(
        flowCollector: FlowCollector<Any?>,
        error: Throwable?,
        continuation: Continuation<Unit>?,
    ): Any? {
        // A new instance is needed because label, collector and cause are per-call state. Reusing
        // this object would mix up repeated or concurrent catches.
        val fallback =
            CatchReturnFallback(defaultValue, continuation as Continuation<Any?>?)
        fallback.collector = flowCollector
        fallback.cause = error
        return fallback.invokeSuspend(Unit)
    }

    private var cause: Any? = null
    private var collector: Any? = null
    private var label = 0

    override fun invokeSuspend(result: Any?): Any? {
        val coroutine_suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
        if (label == 0) {
            ResultKt.throwOnFailure(result)
            val flowCollector = collector as FlowCollector<Any?>
            // A null cause fails this cast before anything is logged or emitted.
            val error = cause as Throwable
            AppLogger.e(error)
            // The collector reference is dropped before the possible suspension because the frame
            // no longer needs it.
            collector = null
            // The label is set before emit so that a resumption goes to the label 1 branch instead
            // of logging and emitting a second time.
            label = 1
            val emit = flowCollector::emit as (Any?, Continuation<Any>) -> Any?
            if (emit(defaultValue, this as Continuation<Any>) ===
                coroutine_suspended
            ) {
                return coroutine_suspended
            }
        } else if (label != 1) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        } else {
            // On resumption, a failure raised by the downstream emit is rethrown here rather than
            // swallowed.
            ResultKt.throwOnFailure(result)
        }
        return Unit
    }
}
