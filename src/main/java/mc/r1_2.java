package mc;

import java.util.concurrent.CancellationException;

/**
 * Every method forwards unchanged to the same-named method of s1_2, returning its result where
 * there is one.
 */
public final class r1_2 {
    public static final z_2 a(o1_2 job) {
        return s1_2.a(job);
    }

    public static z_2 b(o1_2 job, int mask, Object marker) {
        return s1_2.b(job, mask, marker);
    }

    public static final void c(wb.g_2 context, CancellationException cause) {
        s1_2.c(context, cause);
    }

    public static void d(wb.g_2 context, CancellationException cause, int mask, Object marker) {
        s1_2.d(context, cause, mask, marker);
    }

    public static final void e(o1_2 job) {
        s1_2.e(job);
    }

    public static final void f(wb.g_2 context) {
        s1_2.f(context);
    }
}
