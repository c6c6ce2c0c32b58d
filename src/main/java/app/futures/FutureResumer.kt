/*
 * Lets a suspended coroutine take the outcome of a ListenableFuture once the future finishes. A
 * cancelled future cancels the coroutine, a value resumes it, and an ExecutionException resumes it
 * with the unwrapped cause.
 */
package app.futures

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.Uninterruptibles
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CancellableContinuation

/**
 * A runnable that resumes the suspended coroutine with the result of a future.
 */
internal class FutureResumer<T : Any>(
    private val future: ListenableFuture<T>,
    private val continuation: CancellableContinuation<T>
) : Runnable {

    override fun run() {
        if (future.isCancelled) {
            continuation.cancel()
        } else {
            try {
                // When run as the future's listener, the future is already done, so this get does
                // not wait.
                continuation.resumeWith(Result.success(Uninterruptibles.getUninterruptibly(future)))
            } catch (e: ExecutionException) {
                continuation.resumeWith(Result.failure(unwrapExecutionCause(e)))
            }
        }
    }
}
