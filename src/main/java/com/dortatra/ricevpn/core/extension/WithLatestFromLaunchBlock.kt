/*
 * Body of the child coroutine that follows other for withLatestFrom. It collects other through
 * WithLatestFromOtherCollector, which shares latestB with the main collector. State 0 starts the
 * collection, and state 1 handles resumption after collect suspended. Both paths apply the same
 * rule for passing on a CancellationException.
 */
package com.dortatra.ricevpn.core.extension

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.CoroutineSingletons
import kotlin.coroutines.jvm.internal.DebugMetadata
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects [other] into [latestB]; if that collection is cancelled, [outerScope] is cancelled
 * with the same cause.
 */
@DebugMetadata(
    f = "FlowExtension.kt",
    l = [66],
    m = "invokeSuspend",
    c = "com.dortatra.ricevpn.core.extension.FlowExtensionKt\$withLatestFrom\$1\$1\$1",
)
internal class WithLatestFromLaunchBlock(
    val other: Flow<Any>,
    val outerScope: CoroutineScope,
    val latestB: AtomicReference<Any>,
    completion: Continuation<Any>?,
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Unit>?, Any?> {
    /**
     * create ignores the scope it is given. Cancellation targets outerScope, where the main flow
     * runs, rather than the launch's own scope.
     */
    override fun create(
        obj: Any?,
        continuation: Continuation<*>?,
    ): Continuation<Unit> =
        WithLatestFromLaunchBlock(
            other,
            outerScope,
            latestB,
            continuation as Continuation<Any>?,
        ) as Continuation<Unit>

    override fun invoke(
        scope: CoroutineScope,
        continuation: Continuation<Unit>?,
    ): Any? = (create(scope, continuation) as WithLatestFromLaunchBlock).invokeSuspend(Unit)

    private var label = 0

    override fun invokeSuspend(result: Any?): Any? {
        val coroutine_suspended: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
        if (label == 0) {
            ResultKt.throwOnFailure(result)
            // This try only sees failures thrown before collect first suspends. Failures after a
            // suspension arrive as result in the label 1 branch and get the same handling there.
            try {
                val latestCollector = WithLatestFromOtherCollector(latestB)
                // The label moves to 1 before collect so that any resumption, normal or failed,
                // goes to the label 1 branch.
                label = 1
                val collect = other::collect as (FlowCollector<Any>, Continuation<Any>) -> Any?
                if (collect(latestCollector, this) === coroutine_suspended) {
                    return coroutine_suspended
                }
            } catch (e: CancellationException) {
                // Cancelling outerScope also stops the collection of the main flow, which runs in
                // that same scope. Once this job itself is cancelled, as when the main flow has
                // completed, nothing is forwarded.
                if (context[Job]?.isActive != false) outerScope.cancel(e)
            }
        } else if (label != 1) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        } else {
            try {
                // Failures other than CancellationException propagate and fail this child. In
                // structured concurrency, that also fails the parent scope.
                ResultKt.throwOnFailure(result)
            } catch (e: CancellationException) {
                // The check is also true when the context holds no Job. For example, if other
                // throws a CancellationException of its own while this job is still active,
                // outerScope.cancel(e) runs.
                if (context[Job]?.isActive != false) outerScope.cancel(e)
            }
        }
        // Normal completion of other ends this child without touching latestB, so latestB keeps
        // whatever was last stored in it.
        return Unit
    }
}
