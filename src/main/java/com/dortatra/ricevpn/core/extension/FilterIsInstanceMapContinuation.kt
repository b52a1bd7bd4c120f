/*
 * Continuation frame for collect of FilterIsInstanceWithValueMap. It records the resumed result
 * and a state label, then hands itself back to collect.
 */
package com.dortatra.ricevpn.core.extension

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class FilterIsInstanceMapContinuation(
    outer: FilterIsInstanceWithValueMap<*, *>,
    completion: Continuation<Any>?,
) : ContinuationImpl(completion) {
    override fun invokeSuspend(obj: Any?): Any? {
        this.result = obj
        // ORing in Int.MIN_VALUE sets the sign bit and keeps the low bits. For example, a label of
        // 1 becomes Int.MIN_VALUE + 1, and the low bits still hold the state.
        this.label = this.label or Int.MIN_VALUE
        // Resumption re-enters the flow's collect with this frame as continuation.
        return this.outer.collect(null, this as Continuation<Any>) as Any?
    }

    var label = 0
    var result: Any? = null
    val outer: FilterIsInstanceWithValueMap<*, *> = outer
}
