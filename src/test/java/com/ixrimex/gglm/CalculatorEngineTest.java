/*
 * Exercises CalculatorEngine.evaluate as a pure function. Each test feeds it an expression written
 * with the keypad's own symbols: ×, ÷, the minus sign − and %. It then compares the returned text
 * or, through fails, the message of the IllegalArgumentException thrown. The cases cover
 * precedence, percent, refused input, length and exponent limits, and how very large and very
 * small results are written.
 */
package com.ixrimex.gglm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CalculatorEngineTest {
    /**
     * Requires an IllegalArgumentException whose message equals reason exactly, so rewording a
     * user-facing message breaks these tests.
     */
    private static void fails(String expression, String reason) {
        assertEquals(reason, assertThrows(IllegalArgumentException.class, () -> CalculatorEngine.evaluate(expression)).getMessage());
    }

    @Test public void precedenceBracketsAndSigns() {
        assertEquals("14", CalculatorEngine.evaluate("2+3×4"));
        assertEquals("20", CalculatorEngine.evaluate("(2+3)×4"));
        assertEquals("-6", CalculatorEngine.evaluate("−2×3"));
        assertEquals("0.33333333333333333333", CalculatorEngine.evaluate("1÷3"));
        assertEquals("0", CalculatorEngine.evaluate("0.5−0.50"));
    }

    @Test public void trailingPercentDividesByAHundredEachTime() {
        assertEquals("100.1", CalculatorEngine.evaluate("100+10%"));
        assertEquals("0.005", CalculatorEngine.evaluate("50%%"));
    }

    @Test public void unfinishedOrLeftoverInputIsRefused() {
        fails("", "请输入算式");
        fails("(1+2))", "请检查算式或括号");
        fails("(1+2", "缺少右括号");
        fails("1+", "算式尚未完成");
        fails("1.2.3", "数字格式不正确");
        fails("1÷(2−2)", "不能除以零");
    }

    @Test public void lengthAndExponentLimits() {
        // "1" plus 79 pieces of "+1" is 159 characters and sums to 80. One more piece makes 161
        // characters, which is refused.
        assertEquals("80", CalculatorEngine.evaluate("1" + "+1".repeat(79)));
        fails("1" + "+1".repeat(80), "算式过长，请分步计算");
        fails("1E", "指数无效");
        fails("1E1000", "指数无效");
        fails("1E401", "指数超出范围");
        assertEquals("1E-400", CalculatorEngine.evaluate("1E-400"));
    }

    @Test public void resultSizeAndNotation() {
        assertEquals("9" + "0".repeat(59), CalculatorEngine.evaluate("9E59"));
        fails("1E60", "结果过大，请分步计算");
        // Down to 1E-40 the result is written out in plain digits, while 1E-41 switches to E
        // notation.
        assertEquals("0." + "0".repeat(39) + "1", CalculatorEngine.evaluate("1E-40"));
        assertEquals("1E-41", CalculatorEngine.evaluate("1E-41"));
    }
}
