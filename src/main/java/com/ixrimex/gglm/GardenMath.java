/*
 * Validates user-entered sizes and computes soil volumes in litres for box, round and tapered
 * pots, from dimensions whose cubic product is divided by 1000. It then finds the cheapest mix of
 * two bag sizes that covers a need, and formats amounts for display.
 */
package com.ixrimex.gglm;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class GardenMath {
    static BigDecimal positive(String raw, String name, int max, int scale) {
        // Trailing zeros are stripped before the scale check, so "2.50" counts as one decimal
        // place, and "3.0" passes when scale is 0.
        try { BigDecimal v = new BigDecimal(raw.trim()).stripTrailingZeros();
            if (v.signum() > 0 && v.scale() <= scale && v.compareTo(BigDecimal.valueOf(max)) <= 0) return v;
        } catch (NumberFormatException ignored) {}
        throw new IllegalArgumentException(name + "需大于 0 且不超过 " + max + (scale == 0 ? "，请填整数" : "，最多 " + scale + " 位小数"));
    }
    static BigDecimal litres(boolean round, BigDecimal a, BigDecimal b, BigDecimal depth, int pots) {
        // In the round case a is the diameter (area πa²/4) and b is ignored. Shifting three places
        // divides by 1000. For example, 30×30×20 with 2 pots gives 36.
        BigDecimal area = round ? a.multiply(a).multiply(BigDecimal.valueOf(Math.PI / 4.0)) : a.multiply(b);
        return area.multiply(depth).multiply(BigDecimal.valueOf(pots)).movePointLeft(3);
    }
    /**
     * Gives π·h·(T²+T·B+B²)/12 from the top and bottom diameters; when top equals bottom it
     * reduces to the round-pot area πd²/4 times depth.
     */
    static BigDecimal frustumLitres(BigDecimal top, BigDecimal bottom, BigDecimal depth) {
        return top.multiply(top).add(top.multiply(bottom)).add(bottom.multiply(bottom)).multiply(depth)
                .multiply(BigDecimal.valueOf(Math.PI / 12.0)).movePointLeft(3);
    }
    static Purchase cheapest(BigDecimal need, int sizeA, int costA, int sizeB, int costB) {
        // The need is rounded up to whole litres, so 36.2 becomes 37.
        int litres = need.setScale(0, RoundingMode.CEILING).intValueExact();
        if (litres > 100000) throw new IllegalArgumentException("单次采购上限为 100,000 L，请分批测算");
        Purchase best = null;
        // For each count of A bags, up to the count that covers the need alone, B bags fill the
        // rest rounded up, with a floor of zero. For 37 L with sizes 20 and 10 this tries (0,4),
        // (1,2) and (2,0).
        for (int a = 0; a <= (litres + sizeA - 1) / sizeA; a++) {
            int b = Math.max(0, (litres - a * sizeA + sizeB - 1) / sizeB);
            Purchase p = new Purchase(a, b, sizeA, sizeB, costA, costB);
            // Lowest cost wins, then fewest litres bought, then fewest bags.
            if (best == null || p.cents < best.cents || p.cents == best.cents
                    && (p.litres < best.litres || p.litres == best.litres && a + b < best.a + best.b)) best = p;
        }
        return best;
    }
    static String fmt(BigDecimal value) {
        // Positive values that would round to 0.00 show as "<0.01"; others keep at most two
        // decimals, so 36.50 prints as "36.5".
        if (value.signum() > 0 && value.compareTo(new BigDecimal("0.01")) < 0) return "<0.01";
        return value.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
    static class Purchase { final int a, b, litres; final long cents;
        Purchase(int a, int b, int sizeA, int sizeB, int costA, int costB) {
            // Cost is summed as long so a large price times a large bag count does not overflow
            // int.
            this.a = a; this.b = b; litres = sizeA * a + sizeB * b; cents = (long) costA * a + (long) costB * b; } }
}
