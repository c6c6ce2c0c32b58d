package mc;

import java.util.concurrent.CancellationException;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Every method forwards unchanged to the matching method of JobKt, returning its result where
 * there is one.
 */
public final class r1_2 {
    public static final CompletableJob a(Job job) {
        return JobKt.Job(job);
    }

    public static CompletableJob b(Job job, int mask, Object marker) {
        return JobKt.Job((mask & 1) != 0 ? null : job); // bit 1: no parent, as Job$default does
    }

    public static final void c(CoroutineContext context, CancellationException cause) {
        JobKt.cancel(context, cause);
    }

    public static void d(CoroutineContext context, CancellationException cause, int mask, Object marker) {
        JobKt.cancel(context, (mask & 2) != 0 ? null : cause); // bit 2: no cause, as cancel$default does
    }

    public static final void e(Job job) {
        JobKt.ensureActive(job);
    }

    public static final void f(CoroutineContext context) {
        JobKt.ensureActive(context);
    }
}
