/*
 * Checks the pure logic behind the toolbox. That covers ScientificEngine parsing, functions,
 * limits and rounding, and PracticalTools decimal input rules and unit conversion. It also covers
 * loan schedules and date arithmetic. Every refusal goes through fails, which requires an
 * IllegalArgumentException with an exact message, so the wording shown to users is under test.
 */
package com.ixrimex.gglm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class ToolsRulesTest {
    private static void fails(String reason, ThrowingRunnable call) {
        assertEquals(reason, assertThrows(IllegalArgumentException.class, call).getMessage());
    }

    /**
     * The true argument gives degree mode, matching SIN(30) = 0.5. With false, sin(pi/2) = 1 shows
     * that radians are used.
     */
    private static String science(String expression) { return ScientificEngine.evaluate(expression, true); }

    @Test public void scientificPrecedenceAndAssociativity() {
        assertEquals("14", science("2+3×4"));
        // Unary minus binds more loosely than ^, so -2^2 is −4. ^ groups from the right, so 2^3^2
        // = 2^9 = 512, and an exponent may carry its own sign.
        assertEquals("-4", science("-2^2"));
        assertEquals("512", science("2^3^2"));
        assertEquals("0.5", science("2^-1"));
        // 0.1 + 0.2 comes out as exactly 0.3, and in 10*50% the percent turns 50 into 0.5.
        assertEquals("0.3", science("0.1+0.2"));
        assertEquals("5", science("10*50%"));
        assertEquals("1000", science("1e3"));
        fails("请检查算式、函数名或括号", () -> science("2 3"));
        fails("指数格式不正确", () -> science("2e"));
        fails("不能除以零", () -> science("1÷(1−1)"));
    }

    @Test public void scientificFunctionsAndTheirDomains() {
        assertEquals("0.5", science("SIN(30)"));
        // Results at multiples of 90° come out as exactly 0, as with sin 180, cos −270 and tan
        // 180. tan(90) is refused instead.
        assertEquals("0", science("sin(180)"));
        assertEquals("0", science("cos(-270)"));
        assertEquals("0", science("tan(180)"));
        assertEquals("3", science("log(1000)"));
        assertEquals("1", science("ln(e)"));
        // π, 1/3 and 2^70 all show 12 significant digits. 2^70 and 1e-13 use E notation.
        assertEquals("3.14159265359", science("π"));
        assertEquals("2", science("abs(-2)"));
        assertEquals("1", ScientificEngine.evaluate("sin(pi/2)", false));
        fails("该角度的正切无定义", () -> science("tan(90)"));
        fails("平方根的输入不能为负数", () -> science("sqrt(-1)"));
        fails("对数的输入必须大于 0", () -> science("log(0)"));
        fails("对数的输入必须大于 0", () -> science("ln(-1)"));
        fails("不支持该函数", () -> science("foo(1)"));
        fails("函数后请填写括号，例如 sqrt(9)", () -> science("sqrt 9"));
        fails("结果超出范围或在实数范围内无定义", () -> science("exp(1000)"));
    }

    @Test public void scientificLimitsAndRounding() {
        // Sixty-three nested brackets are accepted and 64 are refused.
        assertEquals("1", science("(".repeat(63) + "1" + ")".repeat(63)));
        fails("算式嵌套过深，请分步计算", () -> science("(".repeat(64) + "1" + ")".repeat(64)));
        fails("算式最多 160 个字符", () -> science("1".repeat(161)));
        fails("请输入算式", () -> science(" "));
        assertEquals("0.333333333333", science("1/3"));
        assertEquals("1.18059162072E+21", science("2^70"));
        assertEquals("1E-13", science("1e-13"));
    }

    @Test public void decimalLimitsAndFormat() {
        // decimal accepts an absolute value up to 10^18 and up to 18 decimal places. 10^18 + 1, 19
        // places, 41 digits and blank input all get the same message.
        assertEquals(new BigDecimal("1E18"), PracticalTools.decimal("1E18"));
        fails("请输入有效数字，最多支持 18 位小数，绝对值不超过 10¹⁸", () -> PracticalTools.decimal("1000000000000000001"));
        fails("请输入有效数字，最多支持 18 位小数，绝对值不超过 10¹⁸", () -> PracticalTools.decimal("0.0000000000000000001"));
        fails("请输入有效数字，最多支持 18 位小数，绝对值不超过 10¹⁸", () -> PracticalTools.decimal("1".repeat(41)));
        fails("请输入有效数字，最多支持 18 位小数，绝对值不超过 10¹⁸", () -> PracticalTools.decimal(" "));
        // The long run of nines rounds up to 3, and a zero with scale 3 prints as "0".
        assertEquals("3", PracticalTools.format(new BigDecimal("2.99999999999999999")));
        assertEquals("0", PracticalTools.format(new BigDecimal("0.000")));
    }

    @Test public void conversionAcrossCategories() {
        // 666.66666666667 here and 0.62137119223733 in the toolbox test both show 14 significant
        // digits. With the same from and to unit, "7.000" comes back as "7".
        assertEquals("666.66666666667", PracticalTools.convert(1, 3, 0, "1"));
        assertEquals("1073.741824", PracticalTools.convert(6, 6, 2, "1"));
        assertEquals("100", PracticalTools.convert(4, 1, 0, "212"));
        assertEquals("-459.67", PracticalTools.convert(4, 2, 1, "0"));
        assertEquals("0", PracticalTools.convert(4, 0, 2, "-273.15"));
        assertEquals("7", PracticalTools.convert(0, 3, 3, "7.000"));
        // Category 4 refuses values below −273.15 ℃, and category 3 refuses any negative input.
        fails("温度不能低于绝对零度（−273.15 ℃）", () -> PracticalTools.convert(4, 0, 1, "-273.16"));
        fails("该类换算请输入非负数", () -> PracticalTools.convert(3, 0, 1, "-1"));
    }

    @Test public void loanTotalsAndBounds() {
        PracticalTools.Loan free = PracticalTools.loan("1200", "0", "12", false);
        // At 0% interest, 1200 over 12 months is exactly 100 per month.
        assertEquals("100.00", PracticalTools.money(free.payments[11]));
        assertEquals(1200, free.total, 1e-9);
        PracticalTools.Loan principal = PracticalTools.loan("120000", "6", "12", true);
        // Equal principal repays 10000 a month at 0.5% interest on the remaining balance. The
        // balances sum to 120000 + 110000 + … + 10000 = 780000, and 780000 × 0.005 = 3900. The
        // final balance is 0.
        assertEquals(3900, principal.interest, 1e-6);
        assertEquals(0, principal.balances[11], 1e-9);
        // With equal payments the same loan totals 123935.66 to within half a cent.
        assertEquals(123935.66, PracticalTools.loan("120000", "6", "12", false).total, 0.005);
        fails("贷款金额需大于 0 且不超过 1 亿元", () -> PracticalTools.loan("0", "6", "12", false));
        fails("年利率需在 0% 至 100% 之间", () -> PracticalTools.loan("1000", "101", "12", false));
        fails("期限请输入 1 至 600 的整数月数", () -> PracticalTools.loan("1000", "6", "601", false));
        fails("期限请输入 1 至 600 的整数月数", () -> PracticalTools.loan("1000", "6", "1.5", false));
    }

    @Test public void daysAddDaysAndWeekdays() {
        // February 2024 has 29 days. When the end date is earlier, the count is negative.
        assertEquals(29, PracticalTools.days("2024-02-01", "2024-03-01"));
        assertEquals(-365, PracticalTools.days("2024-01-01", "2023-01-01"));
        // The day count is trimmed, may be negative, and crosses month, leap-day and year
        // boundaries.
        assertEquals("2024-02-29", PracticalTools.addDays("2024-02-28", "1"));
        assertEquals("2023-12-31", PracticalTools.addDays("2024-01-01", " -1 "));
        assertArrayEquals(new String[]{"星期五", "星期一"},
                new String[]{PracticalTools.weekday("2024-03-01"), PracticalTools.weekday("1900-01-01")});
        // The date must exist, must lie in 1900-01-01 to 9999-12-31, and must use dashes. The
        // result must stay in range, the shift is capped at one million days, and it must be a
        // whole number.
        fails("日期不存在，请检查月份和天数", () -> PracticalTools.days("2023-02-29", "2024-01-01"));
        fails("支持 1900-01-01 至 9999-12-31 的日期", () -> PracticalTools.days("1899-12-31", "2024-01-01"));
        fails("日期格式为 yyyy-MM-dd，例如 2026-12-03", () -> PracticalTools.days("2024/01/01", "2024-01-01"));
        fails("推算结果超出支持的日期范围", () -> PracticalTools.addDays("9999-12-31", "1"));
        fails("推算范围不超过正负 100 万天", () -> PracticalTools.addDays("2024-01-01", "1000001"));
        fails("天数请输入整数，负数表示向前推算", () -> PracticalTools.addDays("2024-01-01", "1.5"));
    }
}
