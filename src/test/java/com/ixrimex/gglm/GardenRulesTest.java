/*
 * Checks the pure garden calculations without Android. These are GardenMath.positive parsing of
 * bounded decimal input, pot volumes in litres, the cheapest mix of two pack sizes, and amount
 * formatting. It also checks how GardenFlowers.resolve maps a stored id, or an older type code, to
 * a flower.
 */
package com.ixrimex.gglm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;

import org.junit.Test;

public class GardenRulesTest {
    /**
     * Always passes the label "深度" and the bound 10. The expected message ends with the
     * decimal-place rule when scale is above 0 and asks for a whole number when scale is 0.
     */
    private static void refused(String raw, int scale, String reason) {
        assertEquals(reason, assertThrows(IllegalArgumentException.class,
                () -> GardenMath.positive(raw, "深度", 10, scale)).getMessage());
    }

    @Test public void positiveKeepsBoundsAndDecimalPlaces() {
        // Spaces are trimmed and trailing zeros dropped, so " 2.50 " gives 2.5. BigDecimal.equals
        // accepts it only because its scale is then 1.
        assertEquals(new BigDecimal("2.5"), GardenMath.positive(" 2.50 ", "深度", 10, 1));
        assertEquals("10", GardenMath.positive("10", "深度", 10, 0).toPlainString());
        refused("2.55", 1, "深度需大于 0 且不超过 10，最多 1 位小数");
        refused("0", 1, "深度需大于 0 且不超过 10，最多 1 位小数");
        refused("-1", 0, "深度需大于 0 且不超过 10，请填整数");
        refused("10.5", 1, "深度需大于 0 且不超过 10，最多 1 位小数");
        refused("abc", 0, "深度需大于 0 且不超过 10，请填整数");
    }

    @Test public void potVolumes() {
        BigDecimal thirty = new BigDecimal("30");
        // 30 × 30 × 20 = 18000 cm³, which is 18 L, and the final argument 2 doubles it to 36.
        // compareTo is used so that scale does not matter.
        assertEquals(0, new BigDecimal("36").compareTo(GardenMath.litres(false, thirty, thirty, new BigDecimal("20"), 2)));
        // A 20 cm diameter gives radius 10 and area 100π cm². At depth 10 that is 1000π cm³, or π
        // litres.
        assertEquals(Math.PI, GardenMath.litres(true, new BigDecimal("20"), BigDecimal.ZERO, new BigDecimal("10"), 1).doubleValue(), 1e-9);
        // For a frustum V = πh/3 × (R² + Rr + r²) = π·10/3 × (100 + 50 + 25) = 1750π/3 cm³, which
        // is 7π/12 L.
        assertEquals(7 * Math.PI / 12, GardenMath.frustumLitres(new BigDecimal("20"), new BigDecimal("10"), new BigDecimal("10")).doubleValue(), 1e-9);
    }

    @Test public void cheapestBreaksTiesOnLitresThenPacks() {
        // One A pack and one B pack both cost 1000 here, so the price ties. The pack giving fewer
        // litres wins.
        GardenMath.Purchase fewerLitres = GardenMath.cheapest(new BigDecimal("10"), 10, 1000, 25, 1000);
        assertEquals(1, fewerLitres.a);
        assertEquals(0, fewerLitres.b);
        // Two 10 L A packs and one 20 L B pack both give 20 L for 2000. With litres also tied, the
        // single pack wins.
        GardenMath.Purchase fewerPacks = GardenMath.cheapest(new BigDecimal("19.2"), 10, 1000, 20, 2000);
        assertEquals(0, fewerPacks.a);
        assertEquals(1, fewerPacks.b);
        assertEquals(20, fewerPacks.litres);
        assertThrows(IllegalArgumentException.class, () -> GardenMath.cheapest(new BigDecimal("100000.5"), 10, 1, 20, 1));
    }

    @Test public void amountsShowTwoPlacesAndTinyOnes() {
        // Amounts are rounded half up to two places with trailing zeros dropped. Any positive
        // amount below 0.01 reads "<0.01".
        assertEquals("<0.01", GardenMath.fmt(new BigDecimal("0.004")));
        assertEquals("0", GardenMath.fmt(BigDecimal.ZERO));
        assertEquals("2.35", GardenMath.fmt(new BigDecimal("2.345")));
        assertEquals("8", GardenMath.fmt(new BigDecimal("8.000")));
    }

    @Test public void flowersResolveByIdOrLegacyType() {
        // ALL is ordered so that flower id n sits at index n − 1.
        for (int id = 1; id <= 30; id++) assertEquals(id, GardenFlowers.ALL[id - 1].id);
        // A present id wins over the type code. A null id falls back to the type code, and null
        // for both gives 月季. An id with a leading zero, an empty id or one above 30 yields null
        // even when a type is given.
        assertEquals("鸢尾", GardenFlowers.resolve("27", "2").name);
        assertEquals("鸢尾", GardenFlowers.resolve(null, "1").name);
        assertEquals("郁金香", GardenFlowers.resolve(null, "2").name);
        assertEquals("月季", GardenFlowers.resolve(null, null).name);
        assertNull(GardenFlowers.resolve("02", null));
        assertNull(GardenFlowers.resolve("", "1"));
        assertNull(GardenFlowers.resolve("31", null));
    }
}
