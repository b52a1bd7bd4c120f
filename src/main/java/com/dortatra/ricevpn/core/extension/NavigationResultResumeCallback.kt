/*
 * Callback that resumes the given cancellable continuation with each result it receives, null
 * included.
 */
package com.dortatra.ricevpn.core.extension

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class NavigationResultResumeCallback(
    private val continuation: CancellableContinuation<Any?>
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        continuation.resume(result)
    }

}
