/*
 * Hands one downstream collector to a withLatestFrom collection. This body packs the collector,
 * both flows and the transform into WithLatestFromFlowBlock and passes it to coroutineScope.
 * coroutineScope returns only after its body and every child it launched have finished, so this
 * body completes when the whole combined collection does. State 0 starts the scope, and state 1 is
 * the resumption after that scope suspended.
 */
package com.dortatra.ricevpn.core.extension

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.CoroutineSingletons
import kotlin.coroutines.jvm.internal.DebugMetadata
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow builder body of withLatestFrom: runs [WithLatestFromFlowBlock] inside a coroutine scope.
 */
@DebugMetadata(
    f = "FlowExtension.kt",
    l = [61],
    m = "invokeSuspend",
    c = "com.dortatra.ricevpn.core.extension.FlowExtensionKt\$withLatestFrom\$1",
)
internal class WithLatestFromBlock(
    private val thisWithLatestFrom: Flow<Any>,
    private val other: Flow<Any>,
    val transform: Function3<Any?, Any?, Any?, Any?>,
    completion: Continuation<Any>?,
) : SuspendLambda(2, completion),
    Function2<FlowCollector<Any?>, Continuation<Unit>?, Any?> {
    override fun create(
        obj: Any?,
        continuation: Continuation<*>?,
    ): Continuation<Unit> {
        // create returns a fresh copy bound to the new continuation and collector. This way one
        // builder instance can serve several collectors, each with its own label.
        val block =
            WithLatestFromBlock(
                thisWithLatestFrom,
                other,
                transform,
                continuation as Continuation<Any>?,
            )
        block.collector = obj
        return block as Continuation<Unit>
    }

    override fun invoke(
        flowCollector: FlowCollector<Any?>,
        continuation: Continuation<Unit>?,
    ): Any? = (create(flowCollector, continuation) as WithLatestFromBlock).invokeSuspend(Unit)

    private var collector: Any? = null
    private var label = 0

    override fun invokeSuspend(result: Any?): Any? {
        val coroutine_suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
        if (label == 0) {
            ResultKt.throwOnFailure(result)
            // A null collector makes the !! below throw NullPointerException. The scope block is
            // built with a null completion because its own invoke makes a bound copy through
            // create for the scope it runs in.
            val collector = collector as FlowCollector<Any?>?
            val scopeBlock =
                WithLatestFromFlowBlock(
                    thisWithLatestFrom,
                    other,
                    collector!!,
                    transform,
                    null,
                )
            // The label is advanced before the call so that a later resumption goes to the label 1
            // branch and only checks for failure.
            label = 1
            // coroutineScope is taken as a function reference so that it can be called with this
            // frame as an explicit continuation.
            val inScope: suspend (suspend CoroutineScope.() -> Unit) -> Unit = ::coroutineScope
            if ((inScope as (Any?, Continuation<Any>) -> Any?)(scopeBlock, this) === coroutine_suspended) {
                return coroutine_suspended
            }
        } else if (label != 1) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        } else {
            // A failure raised inside the scope is rethrown here, so the downstream collector sees
            // it.
            ResultKt.throwOnFailure(result)
        }
        return Unit
    }
}
