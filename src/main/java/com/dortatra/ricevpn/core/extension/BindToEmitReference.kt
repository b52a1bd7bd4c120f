/*
 * Presents a MutableStateFlow as an emit function of a value and a continuation, but it assigns
 * the value directly instead of calling emit.
 */
package com.dortatra.ricevpn.core.extension

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.flow.MutableStateFlow

internal class BindToEmitReference(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        MutableStateFlow::class.java,
        "emit",
        "emit(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0,
    ),
    Function2<Any?, Any?, Any?> {
    override fun invoke(value: Any?, continuation: Any?): Any? =
        invoke(value, continuation as Continuation<Unit>)

    fun invoke(
        value: Any?,
        continuation: Continuation<Unit>,
    ): Any? {
        (receiver as MutableStateFlow<Any?>).value = value
        // Returning Unit tells the caller that the call finished at once, and the continuation is
        // never used. Assigning value is also what MutableStateFlow.emit does, so a value equal to
        // the current one is conflated by the state flow.
        return Unit
    }
}
