package arithmetic;

/**
 * Minimum, maximum and clamping of numbers, and the building of Int progressions.
 */
public class ArithmeticBase {

    public static int minInt(int x, int y) {
        return Math.min(x, y);
    }

    public static long minLong(long x, long y) {
        return Math.min(x, y);
    }

    public static int maxInt(int x, int y) {
        return Math.max(x, y);
    }

    public static long maxLong(long x, long y) {
        return Math.max(x, y);
    }

    /**
     * Keeps value within x..y.
     */
    public static int clampInt(int value, int x, int y) {
        if (x > y) {
            throw new IllegalArgumentException("Cannot clamp to an empty range: maximum " + y + " is less than minimum " + x + ".");
        }
        if (value < x) {
            return x;
        }
        if (value > y) {
            return y;
        }
        return value;
    }

    /**
     * Keeps number within the bounds of range.
     */
    public static int applyWork(int number, Range2<Integer> range) {
        if (range.isEmpty()) {
            throw new IllegalArgumentException("Cannot clamp to an empty range: " + range + ".");
        }
        if (number < range.getStart()) {
            return range.getStart();
        }
        if (number > range.getEndInclusive()) {
            return range.getEndInclusive();
        }
        return number;
    }

    public static Progression rangeOf(int first, int last) {
        return new IntProgression(first, last, 1);
    }

    /**
     * The same bounds walked with a step of the given size, in the progression's direction.
     */
    public static Progression withStep(Progression progression, int step) {
        if (step <= 0) {
            throw new IllegalArgumentException("Step must be positive, was: " + step + ".");
        }
        return new IntProgression(progression.getFirst(), progression.getLast(), progression.getStep() > 0 ? step : -step);
    }

    public static IntRange intRangeOf(int start, int endInclusive) {
        return new IntRange(start, endInclusive);
    }
}
