/*
 * Drives both flows of withLatestFrom from inside coroutineScope. Order matters here. The child
 * that follows other is started first, and only then does this body suspend in the main
 * collection. Once the main flow ends, the body cancels that child so the enclosing scope can
 * finish. The AtomicReference is the only state the two coroutines share.
 */
package com.dortatra.ricevpn.core.extension

import java.util.concurrent.atomic.AtomicReference
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.CoroutineSingletons
import kotlin.coroutines.jvm.internal.DebugMetadata
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Launches the collection of [other] into a shared latest-value holder, then collects
 * [thisWithLatestFrom] through [WithLatestFromCollector] into [flowCollector].
 */
@DebugMetadata(
    f = "FlowExtension.kt",
    l = [73],
    m = "invokeSuspend",
    c = "com.dortatra.ricevpn.core.extension.FlowExtensionKt\$withLatestFrom\$1\$1",
)
internal class WithLatestFromFlowBlock(
    private val thisWithLatestFrom: Flow<Any>,
    private val other: Flow<Any>,
    val flowCollector: FlowCollector<Any?>,
    val transform: Function3<Any?, Any?, Any?, Any?>,
    completion: Continuation<Any>?,
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Unit>?, Any?> {
    private var scope: CoroutineScope? = null
    private var otherJob: Job? = null

    /**
     * create copies the instance and stores the scope it is invoked in. The launch below uses that
     * scope as parent, so the child is awaited and cancelled together with it.
     */
    override fun create(
        obj: Any?,
        continuation: Continuation<*>?,
    ): Continuation<Unit> {
        val block =
            WithLatestFromFlowBlock(
                thisWithLatestFrom,
                other,
                flowCollector,
                transform,
                continuation as Continuation<Any>?,
            )
        block.scope = obj as CoroutineScope?
        return block as Continuation<Unit>
    }

    override fun invoke(
        scope: CoroutineScope,
        continuation: Continuation<Unit>?,
    ): Any? = (create(scope, continuation) as WithLatestFromFlowBlock).invokeSuspend(Unit)

    private var label = 0

    override fun invokeSuspend(result: Any?): Any? {
        val coroutine_suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
        if (label == 0) {
            ResultKt.throwOnFailure(result)
            val outerScope: CoroutineScope? = scope
            // latestB starts empty (null). AtomicReference lets a value written by the other
            // coroutine be seen by the main collector, even across threads.
            val latestB = AtomicReference<Any>()
            // launch only starts the child, so the first values of the main flow may still find
            // latestB empty. A null scope makes the !! throw before anything is launched.
            otherJob =
                outerScope!!.launch(block = WithLatestFromLaunchBlock(other, outerScope, latestB, null))
            val latestFromCollector = WithLatestFromCollector(latestB, flowCollector, transform)
            // The label is set before collect so that a resumption after the main flow ends goes
            // to the label 1 branch.
            label = 1
            val collect =
                thisWithLatestFrom::collect as (FlowCollector<Any>, Continuation<Any>) -> Any?
            if (collect(latestFromCollector, this) === coroutine_suspended) {
                return coroutine_suspended
            }
        } else if (label != 1) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        } else {
            // If the main collection failed, this throws before otherJob is cancelled.
            // coroutineScope then cancels the child as part of failing.
            ResultKt.throwOnFailure(result)
        }
        // The main flow has completed: the collection of other is stopped, so coroutineScope can
        // complete even when other never does.
        otherJob?.cancel()
        return Unit
    }
}
