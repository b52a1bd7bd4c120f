package com.dortatra.ricevpn.core.extension

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class FilterIsInstanceFilterContinuation(
    outer: FilterIsInstanceWithValueFilter<*, *>,
    completion: Continuation<Any>?,
) : ContinuationImpl(completion) {
    // The collector is never attached to this continuation, so resuming it always fails.
    override fun invokeSuspend(obj: Any?): Any? {
        this.result = obj
        // Setting the sign bit marks this frame as resumed, which tells it apart from a first
        // call.
        this.label = this.label or Int.MIN_VALUE
        throw NullPointerException()
    }

    var label = 0
    var result: Any? = null
    lateinit var outer: FilterIsInstanceWithValueFilter<*, *>
}
