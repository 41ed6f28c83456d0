/*
 * Evaluates a plain arithmetic string by recursive descent into a BigDecimal, with 20 significant
 * digits and half-up rounding. evaluate builds a one-shot engine. It parses through expression,
 * then term, then unary, and all of them move the one shared cursor through take and spaces. Plus
 * and minus bind loosest, times and divide tighter, and sign and postfix percent tightest. The
 * whole input must be consumed before the result is checked and formatted.
 */
package com.ixrimex.gglm;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/** 纯算术表达式引擎：无变量、无函数、无脚本，只解析数字与加减乘除括号百分号。 */
public final class CalculatorEngine {
    private static final MathContext MATH_CONTEXT = new MathContext(20, RoundingMode.HALF_UP); private final String input; private int cursor;

    /**
     * Mapping ×, ÷ and − to ASCII lets the parser test only ASCII characters; each swap is one
     * char for one, so the 160 limit holds either way.
     */
    private CalculatorEngine(String value) { if (value == null || value.length() == 0) throw new IllegalArgumentException("请输入算式"); if (value.length() > 160) throw new IllegalArgumentException("算式过长，请分步计算"); this.input = value.replace('×', '*').replace('÷', '/').replace('−', '-'); }

    public static String evaluate(String value) {
        CalculatorEngine e = new CalculatorEngine(value); BigDecimal r = e.expression();
        // Input such as "2 3" stops parsing after 2 with the cursor short of the end, so it is
        // rejected here.
        e.spaces(); if (e.cursor != e.input.length()) throw new IllegalArgumentException("请检查算式或括号");
        r = r.stripTrailingZeros(); if (r.signum() == 0) return "0";
        // Precision minus scale is the count of integer digits: 1E61 has precision 1 and scale
        // −61, giving 62, which is rejected.
        if (r.precision() - r.scale() > 60) throw new IllegalArgumentException("结果过大，请分步计算");
        // Results with more than 40 decimal places, such as 1E-41, keep scientific form instead of
        // a long run of zeros.
        return r.scale() > 40 ? r.toString() : r.toPlainString();
    }

    private BigDecimal expression() { BigDecimal r = term(); while (true) { if (take('+')) r = r.add(term(), MATH_CONTEXT); else if (take('-')) r = r.subtract(term(), MATH_CONTEXT); else break; } return r; }
    private BigDecimal term() { BigDecimal r = unary(); while (true) { if (take('*')) r = r.multiply(unary(), MATH_CONTEXT); else if (take('/')) { BigDecimal d = unary(); if (d.signum() == 0) throw new IllegalArgumentException("不能除以零"); r = r.divide(d, MATH_CONTEXT); } else break; } return r; }
    /**
     * Signs recurse, so "--3" is 3. Digits and dots are scanned together; "1.2.3" passes the scan
     * and then fails in the BigDecimal constructor below.
     */
    private BigDecimal unary() { if (take('+')) return unary(); if (take('-')) return unary().negate(MATH_CONTEXT); BigDecimal r; if (take('(')) { r = expression(); if (!take(')')) throw new IllegalArgumentException("缺少右括号"); } else { spaces(); int s = cursor; while (cursor < input.length() && (Character.isDigit(input.charAt(cursor)) || input.charAt(cursor) == '.')) cursor++; if (cursor == s) throw new IllegalArgumentException("算式尚未完成");
            // The exponent needs one to three digits and a magnitude of at most 400; its sign is
            // skipped before the digits are read, so e-400 is allowed too.
            if (cursor < input.length() && (input.charAt(cursor) == 'E' || input.charAt(cursor) == 'e')) { cursor++; if (cursor < input.length() && (input.charAt(cursor) == '+' || input.charAt(cursor) == '-')) cursor++; int es = cursor; while (cursor < input.length() && Character.isDigit(input.charAt(cursor))) cursor++; int ee = cursor; if (ee == es || ee - es > 3) throw new IllegalArgumentException("指数无效"); if (Integer.parseInt(input.substring(es, ee)) > 400) throw new IllegalArgumentException("指数超出范围"); }
            try { r = new BigDecimal(input.substring(s, cursor), MATH_CONTEXT); } catch (NumberFormatException e) { throw new IllegalArgumentException("数字格式不正确"); } }
        // Each percent sign divides by 100, so "50%%" is 0.005. A sign is applied after the
        // percent, so "-50%" is −0.5.
        while (take('%')) r = r.divide(new BigDecimal("100"), MATH_CONTEXT); return r; }

    private void spaces() { while (cursor < input.length() && Character.isWhitespace(input.charAt(cursor))) cursor++; }
    private boolean take(char c) { spaces(); if (cursor < input.length() && input.charAt(cursor) == c) { cursor++; return true; } return false; }
}
