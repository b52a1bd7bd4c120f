/*
 * Continuation frame for emit of MapToPropertyCollector. It keeps the resumed result, a state
 * label and one untyped slot, and returns control to emit when it is resumed.
 */
package com.dortatra.ricevpn.core.extension

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

@DebugMetadata(
    f = "FlowExtension.kt",
    l = [223],
    m = "emit",
    c = "com.dortatra.ricevpn.core.extension.FlowExtensionKt\$mapToProperty$\$inlined\$map\$1\$2",
)
internal class MapToPropertyEmitContinuation(
    outer: MapToPropertyCollector,
    completion: Continuation<Any>?,
) : ContinuationImpl(completion) {
    override fun invokeSuspend(obj: Any?): Any? {
        this.result = obj
        // ORing in Int.MIN_VALUE sets the sign bit and keeps the low bits. For example, label 1
        // becomes Int.MIN_VALUE + 1.
        this.label = this.label or Int.MIN_VALUE
        // emit is re-entered with a null value and this frame, so anything it needs after the
        // suspension must be on the frame.
        return this.outer.emit(null, this as Continuation<Any>) as Any?
    }

    var label = 0
    var `L$0`: Any? = null
    var result: Any? = null
    val outer: MapToPropertyCollector = outer
}
