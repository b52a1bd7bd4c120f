/*
 * Continuation frame for emit of FilterIsInstanceWithValueMapCollector. It keeps the resumed
 * result, a state label and one untyped slot across a suspension of emit.
 */
package com.dortatra.ricevpn.core.extension

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

@DebugMetadata(
    f = "FlowExtension.kt",
    l = [223],
    m = "emit",
    c = "com.dortatra.ricevpn.core.extension.FlowExtensionKt\$filterIsInstanceWithValue$\$inlined\$map\$1\$2",
)
internal class FilterIsInstanceMapEmitContinuation(
    outer: FilterIsInstanceWithValueMapCollector<*, *>,
    completion: Continuation<Any>?,
) : ContinuationImpl(completion) {
    /**
     * emit is re-entered with a null value, so anything it needs after resuming has to come from
     * this frame.
     */
    override fun invokeSuspend(obj: Any?): Any? {
        this.result = obj
        // Setting the sign bit leaves the low bits untouched. For example, label 1 becomes
        // Int.MIN_VALUE + 1.
        this.label = this.label or Int.MIN_VALUE
        // Resumption re-enters the collector's emit with this frame as continuation.
        return this.outer.emit(null, this as Continuation<Any>) as Any?
    }

    var label = 0
    /**
     * Untyped slot that lives on the frame, so a value stored here outlasts the suspension.
     */
    var `L$0`: Any? = null
    var result: Any? = null
    val outer: FilterIsInstanceWithValueMapCollector<*, *> = outer
}
