package com.dortatra.ricevpn.core.extension

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Reference to MutableSharedFlow.emit taking two arguments and bound to receiver. The receiver
 * must be a MutableSharedFlow.
 */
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
    override fun invoke(p1: Any?, p2: Any?): Any? = invoke(p1, p2 as Continuation<Unit>)

    fun invoke(
        p1: Any?,
        p2: Continuation<Unit>,
    ): Any? =
        ((receiver as MutableSharedFlow<Any?>)::emit as (Any?, Continuation<Unit>) -> Any?)(p1, p2)
}
