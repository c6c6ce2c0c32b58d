package mc;

/**
 * Each method passes its arguments unchanged to the same-named method of h_2 and returns its
 * result.
 */
public final class g_2 {
    public static final o1_2 a(j0_2 scope, wb.g_2 context, l0_2 start,
            ec.p_2<? super j0_2, ? super wb.d_2<? super tb.p_2>, ? extends Object> block) {
        return h_2.a(scope, context, start, block);
    }

    public static o1_2 b(j0_2 scope, wb.g_2 context, l0_2 start, ec.p_2 block, int mask, Object marker) {
        return h_2.b(scope, context, start, block, mask, marker);
    }

    public static final <T> Object c(wb.g_2 context,
            ec.p_2<? super j0_2, ? super wb.d_2<? super T>, ? extends Object> block,
            wb.d_2<? super T> completion) {
        return h_2.c(context, block, completion);
    }
}
