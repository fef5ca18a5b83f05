/*
 * Static numeric helpers for random ranges, clamping, powers of two and inverse interpolation.
 */
package com.galnemex.tcgbase;

import java.util.Random;

public class MathUtils
{
    //----------------------------------------------------------------------------------------------

    static int randomRange(final int min, final int max)
    {
        // The result lies in [min, max), e.g. (2, 5) gives 2, 3 or 4. max must exceed min.
        return RANDOM.nextInt(max - min) + min;
    }

    static float clamp(float value, float min, float max)
    {
        if(value < min) {
            return min;
        } else if(value > max) {
            return max;
        }

        return value;
    }

    static int nextPowerOfTwo(int value)
    {
        if(value <= 1) {
            return 0;
        }

        // Rounds up by smearing bits: 5 becomes 4, then 7, then 8. Exact powers such as 8 stay 8.
        // Inputs of 1 or less give 0.
        value--;
        value |= value >> 1;
        value |= value >> 2;
        value |= value >> 4;
        value |= value >> 8;
        value |= value >> 16;

        return value + 1;
    }

    static float inverseLerp(float value, float start, float end)
    {
        // E.g. value 15 between 10 and 20 gives 0.5.
        return (value - start) / (end - start);
    }

    private static final Random RANDOM = new Random();
}
