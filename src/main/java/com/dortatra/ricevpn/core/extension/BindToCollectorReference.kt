/*
 * Wraps a MutableSharedFlow so that its emit can be called as a plain function of a value and a
 * continuation. The FunctionReferenceImpl metadata describes emit with arity 2 and binds the flow
 * given at construction as the receiver.
 */
package com.dortatra.ricevpn.core.extension

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.flow.MutableSharedFlow

internal class BindToCollectorReference(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        MutableSharedFlow::class.java,
        "emit",
        "emit(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0,
    ),
    Function2<Any?, Any?, Any?> {
    /**
     * Casts the continuation and forwards the call. An argument that is not a Continuation throws
     * ClassCastException.
     */
    override fun invoke(value: Any?, continuation: Any?): Any? =
        invoke(value, continuation as Continuation<Unit>)

    /**
     * Returns emit's own result. That result is COROUTINE_SUSPENDED when the shared flow suspends
     * the emitter, so a caller must pass that marker up rather than treat the emit as finished.
     */
    fun invoke(
        value: Any?,
        continuation: Continuation<Unit>,
    ): Any? =
        ((receiver as MutableSharedFlow<Any?>)::emit as (Any?, Continuation<Unit>) -> Any?)(
            value,
            continuation,
        )
}
