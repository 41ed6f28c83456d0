/*
 * Parses decimal text, converts values between units, builds month-by-month loan schedules and
 * does calendar arithmetic on yyyy-MM-dd dates, reporting every bad input as an
 * IllegalArgumentException with a Chinese message. Conversion and loan amounts both go through
 * decimal for parsing and range checks. Conversion output passes through format. The date helpers
 * share date and dateFormat, which pin parsing to UTC with strict validation, and nothing here
 * holds mutable state.
 */
package com.ixrimex.gglm;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** 实用计算工具的纯 Java 计算核心：高精度换算、贷款测算和公历日期。 */
public final class PracticalTools {
    /**
     * Working precision of 24 significant digits, half-up, used when parsing input and for each
     * multiply and divide in unit conversion.
     */
    private static final MathContext MC = new MathContext(24, RoundingMode.HALF_UP);

    /**
     * Indexes here match the rows of UNITS and FACTORS; convert treats index 4 as temperature.
     */
    public static final String[] CATEGORIES = {"长度", "面积", "质量", "体积", "温度", "速度", "数据存储"};

    /**
     * A unit's position in its row is the index passed to convert and lines up with the same
     * position in FACTORS.
     */
    private static final String[][] UNITS = {
            {"米", "千米", "厘米", "毫米", "英寸", "英尺", "码", "英里"},
            {"平方米", "平方千米", "公顷", "亩", "平方英尺"},
            {"千克", "克", "毫克", "吨", "斤", "磅", "盎司"},
            {"升", "毫升", "立方米", "立方厘米", "美制加仑"},
            {"摄氏度", "华氏度", "开尔文"},
            {"米/秒", "千米/小时", "英里/小时", "节"},
            {"字节 B", "KB（1000 B）", "MB", "GB", "KiB（1024 B）", "MiB", "GiB"}
    };

    // 非温度类别均先换算到该类别基准单位；温度单独按公式换算。
    private static final String[][] FACTORS = {
            {"1", "1000", "0.01", "0.001", "0.0254", "0.3048", "0.9144", "1609.344"},
            {"1", "1000000", "10000", "666.666666666666666666667", "0.09290304"},
            {"1", "0.001", "0.000001", "1000", "0.5", "0.45359237", "0.028349523125"},
            {"1", "0.001", "1000", "0.001", "3.785411784"},
            {"1", "1", "1"},
            {"1", "0.277777777777777777777778", "0.44704", "0.514444444444444444444444"},
            {"1", "1000", "1000000", "1000000000", "1024", "1048576", "1073741824"}
    };

    private PracticalTools() {
    }

    public static String[] units(int category) { return UNITS[category].clone(); }

    public static BigDecimal decimal(String text) {
        try {
            if (text == null || text.trim().isEmpty() || text.length() > 40) throw new NumberFormatException();
            BigDecimal value = new BigDecimal(text.trim(), MC);
            // Checks run after rounding to MC, so a value such as 1E-19, with scale 19, is
            // rejected rather than truncated.
            if (value.abs().compareTo(new BigDecimal("1E18")) > 0 || value.scale() > 18) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("请输入有效数字，最多支持 18 位小数，绝对值不超过 10¹⁸");
        }
    }

    public static String format(BigDecimal value) {
        // Rounds to 14 significant digits, so 1/3 shows as 0.33333333333333; zero is emitted as a
        // bare "0" whatever its scale.
        BigDecimal rounded = value.round(new MathContext(14, RoundingMode.HALF_UP)).stripTrailingZeros();
        return rounded.signum() == 0 ? "0" : rounded.toPlainString();
    }

    public static String convert(int category, int from, int to, String input) {
        BigDecimal value = decimal(input);
        // Temperature goes through Celsius: index 0 is Celsius, 1 Fahrenheit, anything else
        // Kelvin; 212 from index 1 becomes (212 − 32) × 5 / 9 = 100, which to index 2 gives
        // 373.15.
        if (category == 4) {
            BigDecimal celsius = from == 0 ? value : from == 1
                    ? value.subtract(new BigDecimal("32")).multiply(new BigDecimal("5")).divide(new BigDecimal("9"), MC)
                    : value.subtract(new BigDecimal("273.15"));
            if (celsius.compareTo(new BigDecimal("-273.15")) < 0) {
                throw new IllegalArgumentException("温度不能低于绝对零度（−273.15 ℃）");
            }
            BigDecimal result = to == 0 ? celsius : to == 1
                    ? celsius.multiply(new BigDecimal("1.8")).add(new BigDecimal("32"))
                    : celsius.add(new BigDecimal("273.15"));
            return format(result);
        }
        if (value.signum() < 0) throw new IllegalArgumentException("该类换算请输入非负数");
        if (from == to) return format(value);
        // Multiplies into the category's base unit, then divides by the target factor; 2 千米 to 厘米
        // is 2 × 1000 = 2000, then 2000 / 0.01 = 200000.
        BigDecimal base = value.multiply(new BigDecimal(FACTORS[category][from]), MC);
        return format(base.divide(new BigDecimal(FACTORS[category][to]), MC));
    }

    /**
     * With equalPrincipal each month repays the same principal, otherwise each month pays the same
     * total; amount and rate are checked as decimals, then computed as doubles.
     */
    public static Loan loan(String amountText, String annualPercentText, String monthsText, boolean equalPrincipal) {
        double amount = decimal(amountText).doubleValue();
        double annual = decimal(annualPercentText).doubleValue();
        int months;
        try {
            months = Integer.parseInt(monthsText.trim());
        } catch (Exception e) {
            throw new IllegalArgumentException("期限请输入 1 至 600 的整数月数");
        }
        if (amount <= 0 || amount > 100_000_000) throw new IllegalArgumentException("贷款金额需大于 0 且不超过 1 亿元");
        if (annual < 0 || annual > 100) throw new IllegalArgumentException("年利率需在 0% 至 100% 之间");
        if (months < 1 || months > 600) throw new IllegalArgumentException("期限请输入 1 至 600 的整数月数");

        // Turns the annual percentage into a monthly fraction, so 12 becomes 0.01.
        double monthlyRate = annual / 1200;
        // 等额本息月供：P·r / (1 − (1+r)^−n)，用 expm1/log1p 计算。
        double equalPayment = monthlyRate == 0 ? amount / months
                : amount * monthlyRate / -Math.expm1(-months * Math.log1p(monthlyRate));
        double[] payments = new double[months];
        double[] principals = new double[months];
        double[] interests = new double[months];
        double[] balances = new double[months];
        double remaining = amount;
        double totalInterest = 0;
        for (int i = 0; i < months; i++) {
            interests[i] = remaining * monthlyRate;
            // The last month repays whatever is left, absorbing floating-point drift so the
            // balance ends at 0. For 1200 over 12 months at 12% with equal principal, month 1 has
            // interest 12, principal 100, payment 112.
            principals[i] = i == months - 1 ? remaining
                    : equalPrincipal ? amount / months
                    : equalPayment - interests[i];
            // Clamped at 0 so rounding never leaves a negative balance to charge interest on.
            remaining = Math.max(0, remaining - principals[i]);
            payments[i] = principals[i] + interests[i];
            balances[i] = remaining;
            totalInterest += interests[i];
        }
        return new Loan(payments, principals, interests, balances, totalInterest);
    }

    public static final class Loan {
        public final double[] payments;
        public final double[] principals;
        public final double[] interests;
        public final double[] balances;
        public final double interest;
        public final double total;

        Loan(double[] payments, double[] principals, double[] interests, double[] balances, double interest) {
            this.payments = payments;
            this.principals = principals;
            this.interests = interests;
            this.balances = balances;
            this.interest = interest;
            // Summed principal plus total interest, so the total reflects the last month's
            // adjustment.
            this.total = sum(principals) + interest;
        }

        private static double sum(double[] values) {
            double sum = 0;
            for (double value : values) sum += value;
            return sum;
        }
    }

    public static String money(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe; strict mode rejects
     * dates such as 2023-02-30, and UTC keeps each day exactly 86,400,000 ms.
     */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Date date(String input) {
        if (input == null || !input.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            throw new IllegalArgumentException("日期格式为 yyyy-MM-dd，例如 2026-12-03");
        }
        int year = Integer.parseInt(input.substring(0, 4));
        if (year < 1900 || year > 9999) throw new IllegalArgumentException("支持 1900-01-01 至 9999-12-31 的日期");
        ParsePosition position = new ParsePosition(0);
        Date value = dateFormat().parse(input, position);
        // The parse must consume the whole string; null means the strict formatter rejected the
        // month or day.
        if (value == null || position.getIndex() != input.length()) {
            throw new IllegalArgumentException("日期不存在，请检查月份和天数");
        }
        return value;
    }

    public static long days(String from, String to) {
        // Both dates are UTC midnights, so the difference divides evenly; it is negative when to
        // is earlier, and 2024-01-01 to 2024-03-01 gives 31 + 29 = 60.
        return (date(to).getTime() - date(from).getTime()) / 86_400_000L;
    }

    public static String addDays(String from, String daysText) {
        Date start = date(from);
        int days;
        try { days = Integer.parseInt(daysText.trim()); }
        catch (Exception e) { throw new IllegalArgumentException("天数请输入整数，负数表示向前推算"); }
        // Widened to long before abs so Integer.MIN_VALUE cannot overflow past this check.
        if (Math.abs((long) days) > 1_000_000) throw new IllegalArgumentException("推算范围不超过正负 100 万天");
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        calendar.setTime(start);
        calendar.add(Calendar.DATE, days);
        int year = calendar.get(Calendar.YEAR);
        if (year < 1900 || year > 9999) throw new IllegalArgumentException("推算结果超出支持的日期范围");
        return dateFormat().format(calendar.getTime());
    }

    public static String weekday(String input) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        calendar.setTime(date(input));
        String[] names = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes names.
        return names[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }
}
