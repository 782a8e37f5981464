/**
 * Fixed-point helpers with 6 fraction bits: squareRoot runs 16 Newton steps that use a 64-scaled
 * divide, and sine reduces the angle modulo 23040, then mirrors a 91-entry quarter table into four
 * quarters of 5760 units each, with 64 units per table cell.
 */
public final class TrigTables {
	private static final int[] rangeBounds = new int[] {
		64,  173,   472,  1285,  3494
	};

    private static final short[] sineTable = new short[] {
		0   ,  1   ,  2   ,  3   ,  4   ,  5   ,  6   ,  7   ,  8   , 10   ,
		11   , 12   , 13   , 14   , 15   , 16   , 17   , 18   , 19   , 20   ,
		21   , 22   , 23   , 25   , 26   , 27   , 28   , 29   , 30   , 31   ,
		32   , 32   , 33   , 34   , 35   , 36   , 37   , 38   , 39   , 40   ,
		41   , 41   , 42   , 43   , 44   , 45   , 46   , 46   , 47   , 48   ,
		49   , 49   , 50   , 51   , 51   , 52   , 53   , 53   , 54   , 54   ,
		55   , 55   , 56   , 57   , 57   , 58   , 58   , 58   , 59   , 59   ,
		60   , 60   , 60   , 61   , 61   , 61   , 62   , 62   , 62   , 62   ,
		63   , 63   , 63   , 63   , 63   , 63   , 63   , 63   , 63   , 63   ,
		64
	};

    private static int alignUp(int i) {
        // Rounds to the nearest multiple of 64, e.g. 95 + 32 = 127 gives 64 and 96 gives 128.
        return (i+(1<<6)/2)&~((1<<6)-1);
    }

	private static int cellIndex(int i) {
        return (alignUp (i)) >> 6;
    }

	private static int divideFixed(int a, int divisor) {
        long quotient = (((long)a)<<6) / divisor;
        // The long quotient is clamped to plus or minus Integer.MAX_VALUE before narrowing, so a
        // small estimate cannot wrap the result.
        if (quotient > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (quotient < -Integer.MAX_VALUE) return -Integer.MAX_VALUE;
        return (int)quotient;
    }

	private static final int newtonSquareRoot(int a, int iterations) {
        if (a == 0) return 0;
        int estimate = (a+(1<<6)) >> 1;
        for (int count = 0; count < iterations; count++)
            estimate = (estimate + divideFixed(a, estimate)) >> 1;
        return estimate;
    }

	public static final int squareRoot(int a)
    {
        return newtonSquareRoot(a, 16);
    }

	public static final int sine(int angle) {
        angle %= 23040;
        if (angle < 0) angle += 23040;

        if (angle <= 5760)
            return sineTable[cellIndex(angle)];

        else if (angle <= (2 * 5760))
            return sineTable[(2* 90 ) - cellIndex(angle)];

        else if (angle <= (3 * 5760) )
            return - sineTable[cellIndex(angle) - (2* 90 )];

        else return - sineTable[(4 * 90 ) - cellIndex(angle)];
    }
}
