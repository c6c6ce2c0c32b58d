/*
 * Exposes min, max, clamp, range and step helpers as static methods on a final class, each
 * forwarding its arguments unchanged to the same-named static method of ArithmeticBase and
 * returning that result.
 */
package arithmetic;

/**
 * Static entry points that delegate to {@link ArithmeticBase}.
 */
public final class Arithmetic extends ArithmeticBase {

    public static int minInt(int x, int y) {
        // The ArithmeticBase qualifier is required: an unqualified minInt(x, y) here would resolve
        // to this hiding method and recurse until the stack overflows.
        return ArithmeticBase.minInt(x, y);
    }

    public static long minLong(long x, long y) {
        return ArithmeticBase.minLong(x, y);
    }

    public static int maxInt(int x, int y) {
        return ArithmeticBase.maxInt(x, y);
    }

    public static long maxLong(long x, long y) {
        return ArithmeticBase.maxLong(x, y);
    }

    public static int clampInt(int value, int x, int y) {
        return ArithmeticBase.clampInt(value, x, y);
    }

    public static int applyWork(int number, Range2 range) {
        return ArithmeticBase.applyWork(number, range);
    }

    public static Progression rangeOf(int first, int last) {
        return ArithmeticBase.rangeOf(first, last);
    }

    public static Progression withStep(Progression progression, int step) {
        return ArithmeticBase.withStep(progression, step);
    }

    public static IntRange intRangeOf(int start, int endInclusive) {
        return ArithmeticBase.intRangeOf(start, endInclusive);
    }
}
