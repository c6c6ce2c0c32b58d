package app.futures

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.Uninterruptibles
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A wrapper around [ListenableFuture] that converts the future
 * to a suspend function that awaits the completion of the future and returns its value, or handles
 * future cancellation by cancelling the containing coroutine.
 */
suspend fun <T : Any> ListenableFuture<T>.await(): T {
    /**
     * fastpath if the Future has already resolved
     */
    try {
        // If the future has already completed, its result is taken here without suspending.
        if (isDone) return Uninterruptibles.getUninterruptibly(this)
    } catch (e: ExecutionException) {
        // A failed future surfaces as ExecutionException; its cause is rethrown so callers see the
        // original error type.
        throw unwrapExecutionCause(e)
    }

    return suspendCancellableCoroutine<T> { cont: CancellableContinuation<T> ->

        addListener(FutureResumer(this, cont), MoreExecutors.directExecutor())

        // Passing false cancels the future without interrupting a running task.
        cont.invokeOnCancellation {
            this.cancel(false)
        }
    }
}

/**
 * Requires a non-null cause; a null cause throws NullPointerException.
 */
fun unwrapExecutionCause(e: ExecutionException): Throwable {
    return e.cause!!
}
