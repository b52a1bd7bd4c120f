/*
 * Continuation frame for emit of FilterIsInstanceWithValueFilterCollector. It keeps the resumed
 * result, a state label and two untyped slots across a suspension of emit.
 */
package com.dortatra.ricevpn.core.extension

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

@DebugMetadata(
    f = "FlowExtension.kt",
    l = [223],
    m = "emit",
    c = "com.dortatra.ricevpn.core.extension.FlowExtensionKt\$filterIsInstanceWithValue$\$inlined\$filter\$1\$2",
)
internal class FilterIsInstanceFilterEmitContinuation(
    outer: FilterIsInstanceWithValueFilterCollector<*, *>,
    completion: Continuation<Any>?,
) : ContinuationImpl(completion) {
    /**
     * emit is re-entered with a null value, so anything it needs after resuming has to be kept on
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
     * L$0 and L$1 live on the frame, so values stored in them outlast a suspension. This class
     * itself only holds them.
     */
    var `L$0`: Any? = null
    var `L$1`: Any? = null
    var result: Any? = null
    val outer: FilterIsInstanceWithValueFilterCollector<*, *> = outer
}
