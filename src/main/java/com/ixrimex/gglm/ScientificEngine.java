/*
 * Evaluates a calculator expression to a decimal string by recursive descent over a normalized
 * copy of the input, computing doubles as it parses. Precedence runs from expr (+, −) through term
 * (*, /), unary signs, power (^) and postfix % down to primary (parentheses, pi, e, functions,
 * numbers), each level calling the next for its operands. All levels share the cursor pos and the
 * nesting counter depth, and finite turns overflow or NaN into an error.
 */
package com.ixrimex.gglm;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;

/** A small recursive-descent evaluator for calculator expressions. */
public final class ScientificEngine {
    private final String input;
    private final boolean degrees;
    private int pos;
    /**
     * Number of unary calls currently active, used to bound recursion.
     */
    private int depth;

    private ScientificEngine(String input, boolean degrees) {
        if (input == null || input.trim().isEmpty()) throw new IllegalArgumentException("请输入算式");
        // The length limit applies before π expands to pi, and lowercasing lets SIN( or 2E5 parse.
        if (input.length() > 160) throw new IllegalArgumentException("算式最多 160 个字符");
        this.input = input.replace('×', '*').replace('÷', '/').replace('−', '-').replace("π", "pi")
                .toLowerCase(Locale.ROOT);
        this.degrees = degrees;
    }

    public static String evaluate(String input, boolean degrees) {
        ScientificEngine engine = new ScientificEngine(input, degrees);
        double value = engine.expr();
        engine.space();
        // Trailing text such as an extra right parenthesis fails here, because expr stops at the
        // first token it cannot use.
        if (engine.pos != engine.input.length()) throw new IllegalArgumentException("请检查算式、函数名或括号");
        value = engine.finite(value);
        if (value == 0) return "0";
        BigDecimal result = BigDecimal.valueOf(value).round(new MathContext(12, RoundingMode.HALF_UP))
                .stripTrailingZeros();
        // Keeps 12 significant digits and switches to scientific notation for tiny values or more
        // than 18 integer digits; 1/3 gives 0.333333333333.
        return result.scale() > 12 || result.precision() - result.scale() > 18
                ? result.toString() : result.toPlainString();
    }

    private double expr() {
        double value = term();
        while (true) {
            // Loops rather than recurses, so 10 - 2 - 3 is left-associative and gives 5.
            if (take('+')) value = finite(value + term());
            else if (take('-')) value = finite(value - term());
            else return value;
        }
    }

    private double term() {
        double value = unary();
        while (true) {
            if (take('*')) value = finite(value * unary());
            else if (take('/')) {
                double divisor = unary();
                if (divisor == 0) throw new IllegalArgumentException("不能除以零");
                value = finite(value / divisor);
            } else return value;
        }
    }

    private double unary() {
        // Each parenthesis level passes through unary, so this caps nesting at 64; finally
        // restores the count on return or exception.
        if (++depth > 64) throw new IllegalArgumentException("算式嵌套过深，请分步计算");
        try {
            if (take('+')) return unary();
            // Sign binds looser than ^, so -2^2 gives -4.
            if (take('-')) return -unary();
            return power();
        } finally {
            depth--;
        }
    }

    private double power() {
        double base = postfix();
        // The exponent is parsed by unary, making ^ right-associative and allowing signed
        // exponents: 2^3^2 is 2^9 = 512.
        if (take('^')) return finite(Math.pow(base, unary()));
        return base;
    }

    private double postfix() {
        double value = primary();
        while (take('%')) value /= 100;
        return value;
    }

    private double primary() {
        if (take('(')) {
            double value = expr();
            if (!take(')')) throw new IllegalArgumentException("缺少右括号");
            return value;
        }
        space();
        int start = pos;
        while (pos < input.length() && input.charAt(pos) >= 'a' && input.charAt(pos) <= 'z') pos++;
        if (pos > start) {
            String name = input.substring(start, pos);
            if (name.equals("pi")) return Math.PI;
            if (name.equals("e")) return Math.E;
            if (!take('(')) throw new IllegalArgumentException("函数后请填写括号，例如 sqrt(9)");
            double argument = expr();
            if (!take(')')) throw new IllegalArgumentException("缺少右括号");
            return function(name, argument);
        }
        // Several dots pass this scan, but Double.parseDouble rejects them below.
        while (pos < input.length() && (input.charAt(pos) >= '0' && input.charAt(pos) <= '9'
                || input.charAt(pos) == '.')) pos++;
        if (start == pos) throw new IllegalArgumentException("算式尚未完成");
        // An e right after digits starts an exponent, so 2e without digits is an error rather than
        // 2 times e.
        if (pos < input.length() && input.charAt(pos) == 'e') {
            pos++;
            if (pos < input.length() && (input.charAt(pos) == '+' || input.charAt(pos) == '-')) pos++;
            int exponentStart = pos;
            while (pos < input.length() && Character.isDigit(input.charAt(pos))) pos++;
            if (exponentStart == pos) throw new IllegalArgumentException("指数格式不正确");
        }
        try { return finite(Double.parseDouble(input.substring(start, pos))); }
        catch (NumberFormatException e) { throw new IllegalArgumentException("数字格式不正确"); }
    }

    private double function(String name, double x) {
        double radians = degrees ? Math.toRadians(x) : x;
        switch (name) {
            case "sin":
                // In degree mode, sin and tan return exact 0 at multiples of 180 and cos at odd
                // multiples of 90. This avoids residues like 1e-16 left by toRadians.
                return degrees && x % 180 == 0 ? 0 : Math.sin(radians);
            case "cos":
                // Uses abs so −90 and 270 also give exact 0.
                return degrees && Math.abs(x) % 180 == 90 ? 0 : Math.cos(radians);
            case "tan":
                // Rejected where cosine is near 0, so tan(90) in degree mode fails before
                // computing.
                if (Math.abs(Math.cos(radians)) < 1e-14) throw new IllegalArgumentException("该角度的正切无定义");
                return degrees && x % 180 == 0 ? 0 : Math.tan(radians);
            case "sqrt": if (x < 0) throw new IllegalArgumentException("平方根的输入不能为负数");
                return Math.sqrt(x);
            case "log": if (x <= 0) throw new IllegalArgumentException("对数的输入必须大于 0");
                return Math.log10(x);
            case "ln": if (x <= 0) throw new IllegalArgumentException("对数的输入必须大于 0");
                return Math.log(x);
            case "exp": return finite(Math.exp(x));
            case "abs": return Math.abs(x);
            // The name is checked only after its argument has been evaluated.
            default: throw new IllegalArgumentException("不支持该函数");
        }
    }

    private double finite(double value) {
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            throw new IllegalArgumentException("结果超出范围或在实数范围内无定义");
        }
        return value;
    }

    private void space() {
        while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) pos++;
    }

    private boolean take(char value) {
        space();
        // Consumes only on a match, so callers can probe several operators in turn.
        if (pos < input.length() && input.charAt(pos) == value) {
            pos++;
            return true;
        }
        return false;
    }
}
