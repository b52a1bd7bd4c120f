/*
 * Wraps a suspending error callback so it can be called like a function; the collector is ignored
 * and only the cause is passed on.
 */
package com.dortatra.ricevpn.core.base

import kotlinx.coroutines.flow.FlowCollector

class CatchFlowBlock<T>(
   private val block: suspend (Throwable) -> Unit
) {
    suspend operator fun invoke(collector: FlowCollector<T>, cause: Throwable) {
        block(cause)
    }
}
