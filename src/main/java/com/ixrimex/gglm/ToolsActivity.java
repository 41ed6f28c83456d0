/*
 * Builds a tool screen entirely in code: a hub plus four calculators for scientific expressions,
 * unit conversion, date arithmetic and loan schedules. Each call to show() discards the whole view
 * tree and rebuilds it, rebinding the shared `page` container that every builder helper appends
 * to, so those helpers only work after show() has set `page`. saveDrafts() captures the visible
 * tool's inputs and selections before navigation or state saving, and the tool builders put them
 * back through draft() and the saved* fields. Calculations are delegated to PracticalTools and
 * ScientificEngine, and any IllegalArgumentException they throw is turned into a red error in the
 * result box by action().
 */
package com.ixrimex.gglm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class ToolsActivity extends Activity {
    /**
     * Colours are packed ARGB ints with full alpha, used for backgrounds, text and the highlighted
     * green buttons.
     */
    private static final int PAPER = 0xfff6f5f0;
    private static final int INK = 0xff1a312b;
    private static final int MUTED = 0xff65766d;
    private static final int SOFT = 0xffe3eae0;
    private static final int GREEN = 0xff245e50;

    private LinearLayout page;
    private TextView output;
    private EditText scienceInput;
    private EditText unitInput;
    private Spinner unitCategory;
    private Spinner unitFrom;
    private Spinner unitTo;
    private TextView startDate;
    private TextView endDate;
    private TextView baseDate;
    private EditText dateOffset;
    private EditText loanAmount;
    private EditText loanRate;
    private EditText loanMonths;
    private Spinner loanMethod;
    /**
     * The angle mode lives outside the science tool, so it survives switching tools and is written
     * to the saved state.
     */
    private boolean degrees = true;
    /**
     * Index of the visible tool, matching show(): 0 hub, 1 science, 2 conversion, 3 dates, 4
     * loans.
     */
    private int current;
    /**
     * Set only by a successful loan calculation and cleared by any input change or rebuild; the
     * schedule dialog reads it and needs it non-null.
     */
    private PracticalTools.Loan currentLoan;
    private String loanSummary;
    /**
     * Text drafts by slot: 0 science expression, 1 conversion value, 2 date offset, 3 to 5 loan
     * amount, rate and months.
     */
    private final String[] drafts = new String[7];
    private int savedCategory;
    private int savedFrom;
    /**
     * Starts at 1 so a fresh conversion screen offers two different units, the first and second of
     * the category.
     */
    private int savedTo = 1;
    private int savedLoanMethod;
    private String savedStart;
    private String savedEnd;
    private String savedBase;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        SharedPreferences prefs = getSharedPreferences("privacy_consent", MODE_PRIVATE);
        // The screen opens only when the stored consent version equals POLICY_VERSION; a missing
        // value never matches, and the activity finishes before any state is read.
        if (!CalculatorActivity.POLICY_VERSION.equals(prefs.getString("version", ""))) { finish(); return; }
        if (state != null) {
            current = state.getInt("tool", 0);
            degrees = state.getBoolean("degrees", true);
            String[] values = state.getStringArray("drafts");
            // Copies at most drafts.length entries, so a longer restored array cannot overflow the
            // fixed array and a shorter one leaves the remaining slots null.
            if (values != null) System.arraycopy(values, 0, drafts, 0, Math.min(values.length, drafts.length));
            // Missing keys read as 0 for ints and null for strings; null date values later fall
            // back to today in dateField().
            savedCategory = state.getInt("category");
            savedFrom = state.getInt("from");
            savedTo = state.getInt("to");
            savedLoanMethod = state.getInt("method");
            savedStart = state.getString("start");
            savedEnd = state.getString("end");
            savedBase = state.getString("base");
        }
        // On a fresh start current is 0, so the hub is shown.
        show(current);
    }

    /**
     * Converts dp to pixels, rounding to nearest; at density 2.75, dp(48) gives 132.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.VERTICAL); return value; }
    private LinearLayout row() { LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.HORIZONTAL); value.setGravity(Gravity.CENTER_VERTICAL); return value; }
    private GradientDrawable shape(int color, int radiusDp) { GradientDrawable value = new GradientDrawable(); value.setColor(color); value.setCornerRadius(dp(radiusDp)); return value; }
    private TextView text(String value, int sp, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setLineSpacing(dp(3), 1.08f); return view; }
    private void note(String value) { TextView view = text(value, 13, MUTED); view.setPadding(0, dp(10), 0, dp(12)); page.addView(view); }
    private void heading(String title, String description) {
        TextView view = text(title, 28, INK); view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); view.setPadding(0, dp(18), 0, dp(4)); page.addView(view); note(description);
    }
    /**
     * Every clickable in the screen comes from here, so all share a white rounded background with
     * a ripple and a 48dp minimum height.
     */
    private Button button(String label, Runnable click) {
        Button button = new Button(this); button.setText(label); button.setTextSize(15); button.setTextColor(INK); button.setAllCaps(false); button.setStateListAnimator(null); button.setElevation(0); button.setMinHeight(dp(48)); button.setPadding(dp(12), dp(8), dp(12), dp(8)); button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x223d725d), shape(Color.WHITE, 14), null)); button.setOnClickListener(view -> click.run()); return button;
    }
    /**
     * Wraps the click so the keyboard closes first, and any IllegalArgumentException, including
     * NumberFormatException from parsing, becomes an error message instead of a crash. `output` is
     * only assigned later by resultBox(), but that happens within the same build, before any click
     * can run.
     */
    private void action(String label, Runnable click) {
        Button button = button(label, () -> { hideKeyboard(); try { click.run(); } catch (IllegalArgumentException error) { showError(error.getMessage()); } });
        button.setTextColor(Color.WHITE); button.setBackgroundTintList(ColorStateList.valueOf(GREEN)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)); params.setMargins(0, dp(16), 0, dp(12)); page.addView(button, params);
    }
    /**
     * The label is added above the field on `page`; input is numeric with an optional minus sign
     * and capped at 40 characters, though callers may override both.
     */
    private EditText field(String label, String hint, String value, boolean signed) {
        TextView view = text(label, 14, INK); page.addView(view); EditText field = new EditText(this); field.setSingleLine(true); field.setTextSize(18); field.setTextColor(INK); field.setHint(hint); field.setPadding(dp(14), dp(10), dp(14), dp(10)); field.setBackground(shape(Color.WHITE, 12)); field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | (signed ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        field.setText(value); field.setContentDescription(label); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)); params.setMargins(0, dp(6), 0, dp(14)); page.addView(field, params); return field;
    }
    private Spinner spinner(String label, String[] options) {
        page.addView(text(label, 14, INK)); Spinner spinner = new Spinner(this); setOptions(spinner, options); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)); params.setMargins(0, dp(4), 0, dp(12)); spinner.setBackground(shape(Color.WHITE, 12)); spinner.setContentDescription(label); page.addView(spinner, params); return spinner;
    }
    /**
     * Replacing the adapter drops the old items, so callers must set the selection again
     * afterwards.
     */
    private void setOptions(Spinner spinner, String[] options) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter);
    }
    private String value(EditText field) { return field.getText().toString(); }
    /**
     * A null slot means nothing was saved yet; an empty string is a saved empty draft and is kept.
     */
    private String draft(int slot, String fallback) { return drafts[slot] != null ? drafts[slot] : fallback; }
    /**
     * The placeholder text doubles as a marker for no result; the copy button and the conversion
     * and loan resets all compare against or restore this exact string.
     */
    private void resultBox() {
        output = text("填写参数后开始计算", 20, INK); output.setContentDescription("工具计算结果"); output.setTextIsSelectable(true); output.setPadding(dp(18), dp(18), dp(18), dp(18)); output.setBackground(shape(SOFT, 16)); page.addView(output, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button copy = button("复制结果", () -> {
            String value = output.getText().toString();
            String message;
            // Text starting with 请检查： is treated as an error, the same prefix the schedule button
            // checks, so neither the placeholder nor an error is copied.
            if (value.equals("填写参数后开始计算") || value.startsWith("请检查：")) message = "请先完成计算";
            else {
                ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); manager.setPrimaryClip(ClipData.newPlainText("计算结果", value)); message = "结果已复制";
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)); params.setMargins(0, dp(10), 0, dp(8)); page.addView(copy, params);
    }
    /**
     * Red marks the error; answer() resets the colour to INK so a later success is not shown in
     * red.
     */
    private void showError(String reason) { output.setText(getString(R.string.calculation_error, reason)); output.setTextColor(0xff9b3434); }
    private void answer(String value) { output.setTextColor(INK); output.setText(value); }
    /**
     * With no focused view there is no window token to hide from, so nothing is done.
     */
    private void hideKeyboard() { View focused = getCurrentFocus(); if (focused != null) { InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); input.hideSoftInputFromWindow(focused.getWindowToken(), 0); } }

    /**
     * Only the visible tool is captured, because `current` decides. View references from tools
     * visited earlier stay set, and the null checks only cover tools never built. Example: after
     * science then hub, scienceInput is non-null but current is 0, so slot 0 keeps what navigate()
     * saved when leaving science.
     */
    private void saveDrafts() {
        if (current == 1 && scienceInput != null) drafts[0] = value(scienceInput);
        if (current == 2 && unitInput != null) { drafts[1] = value(unitInput); savedCategory = unitCategory.getSelectedItemPosition(); savedFrom = unitFrom.getSelectedItemPosition(); savedTo = unitTo.getSelectedItemPosition(); }
        if (current == 3 && dateOffset != null) { drafts[2] = value(dateOffset); savedStart = startDate.getText().toString(); savedEnd = endDate.getText().toString(); savedBase = baseDate.getText().toString(); }
        if (current == 4 && loanAmount != null) {
            drafts[3] = value(loanAmount); drafts[4] = value(loanRate); drafts[5] = value(loanMonths); savedLoanMethod = loanMethod.getSelectedItemPosition();
        }
    }

    /**
     * Drafts are refreshed before writing so the bundle holds the latest typed text.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        saveDrafts(); state.putInt("tool", current); state.putBoolean("degrees", degrees); state.putStringArray("drafts", drafts); state.putInt("category", savedCategory); state.putInt("from", savedFrom); state.putInt("to", savedTo); state.putInt("method", savedLoanMethod); state.putString("start", savedStart); state.putString("end", savedEnd); state.putString("base", savedBase); super.onSaveInstanceState(state);
    }

    /**
     * Drafts must be saved before show(), which replaces the views they are read from.
     */
    private void navigate(int tool) { saveDrafts(); hideKeyboard(); show(tool); }
    private void show(int tool) {
        // The loan result is cleared because the loan views it belongs to are being rebuilt.
        current = tool; currentLoan = null; LinearLayout content = column(); content.setBackgroundColor(PAPER);
        LinearLayout top = row(); top.setPadding(dp(12), dp(6), dp(12), dp(6)); top.addView(button("‹ 计算器", this::finish), new LinearLayout.LayoutParams(dp(100), dp(48)));
        TextView brand = text("掘金花园 · 工具箱", 14, GREEN); brand.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); top.addView(brand, new LinearLayout.LayoutParams(0, dp(48), 1)); content.addView(top);
        HorizontalScrollView navScroll = new HorizontalScrollView(this); navScroll.setHorizontalScrollBarEnabled(false); LinearLayout nav = row(); String[] names = {"全部", "科学", "换算", "日期", "贷款"};
        // Each button captures its own index in `target`; the one for the current tool is drawn
        // white on green.
        for (int i = 0; i < names.length; i++) { int target = i; Button button = button(names[i], () -> navigate(target)); if (i == current) { button.setTextColor(Color.WHITE); button.setBackgroundTintList(ColorStateList.valueOf(GREEN)); } LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(66), dp(44)); params.setMargins(dp(3), 0, dp(3), 0); nav.addView(button, params); }
        navScroll.addView(nav); content.addView(navScroll); ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); page = column(); page.setPadding(dp(22), dp(8), dp(22), dp(28)); scroll.addView(page); content.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); setContentView(content);
        // Any index outside 1 to 4 falls back to the hub.
        if (tool == 1) science(); else if (tool == 2) conversion(); else if (tool == 3) dates(); else if (tool == 4) loans(); else hub();
    }

    private void hub() {
        heading("实用计算", "从日常算式到生活测算，把需要的结果算清楚。");
        String[][] items = {
                {"01   科学计算", "三角函数、对数、乘方与平方根；支持角度和弧度。"},
                {"02   单位换算", "长度、面积、质量、体积、温度、速度和数据容量。"},
                {"03   日期计算", "查看两个日期相差天数，或推算指定天数后的日期。"},
                {"04   贷款测算", "比较等额本息与等额本金，查看逐月本金和利息。"},
        };
        for (int i = 0; i < items.length; i++) {
            // Card i opens tool i+1. substring(5) drops the two digits and three spaces, so "01
            // 科学计算" is announced as "科学计算".
            int tool = i + 1; LinearLayout card = column(); card.setPadding(dp(18), dp(16), dp(18), dp(16)); card.setBackground(shape(Color.WHITE, 18)); card.addView(text(items[i][0] + "   →", 19, INK)); TextView description = text(items[i][1], 14, MUTED); description.setPadding(0, dp(10), 0, dp(10)); card.addView(description); card.setContentDescription(items[i][0].substring(5)); card.setClickable(true); card.setFocusable(true); card.setOnClickListener(view -> navigate(tool)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(0, 0, 0, dp(12)); page.addView(card, params);
        }
        note("计算结果请结合实际情况核实。贷款测算仅作数学参考。");
    }

    private void science() {
        heading("科学计算", "支持括号与运算优先级，科学运算为近似值。");
        // The field is reconfigured from numeric to plain text without suggestions, and the cap is
        // raised to 160 characters for function names.
        scienceInput = field("科学算式", "例如 sin(30)+sqrt(9)", draft(0, ""), true); scienceInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); scienceInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
        // The selection is restored from `degrees`: index 0 is degrees and 1 is radians.
        Spinner angle = spinner("角度模式", new String[]{"角度 DEG", "弧度 RAD"}); angle.setSelection(degrees ? 0 : 1);
        angle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { degrees = position == 0; } @Override public void onNothingSelected(AdapterView<?> parent) { } });
        final String[][] keys = {{"sin(", "cos(", "tan(", "π"}, {"sqrt(", "ln(", "log(", "e"}, {"(", ")", "^", "%"}, {"7", "8", "9", "÷"}, {"4", "5", "6", "×"}, {"1", "2", "3", "−"}, {"0", ".", "⌫", "+"}};
        // Labels longer than three characters get smaller text, e.g. "sqrt(" is five characters
        // and shows at 13sp while "7" shows at 18sp.
        for (String[] group : keys) { LinearLayout line = row(); for (String key : group) { Button insert = button(key, () -> insertScience(key)); insert.setTextSize(key.length() > 3 ? 13 : 18); insert.setPadding(0, 0, 0, 0); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(46), 1); params.setMargins(dp(2), dp(2), dp(2), dp(2)); line.addView(insert, params); } page.addView(line); }
        LinearLayout actionsLine = row(); String[] extras = {"清空", "abs(", "exp("}; for (String extra : extras) actionsLine.addView(button(extra, () -> { if (extra.equals("清空")) scienceInput.setText(""); else insertScience(extra); }), new LinearLayout.LayoutParams(0, dp(48), 1)); page.addView(actionsLine);
        // The result echoes the expression, its value and the angle mode that was in force when it
        // was evaluated.
        action("计算科学算式", () -> answer(value(scienceInput) + "\n= " + ScientificEngine.evaluate(value(scienceInput), degrees) + "\n" + (degrees ? "角度 DEG" : "弧度 RAD")));
        resultBox(); note("sin/cos/tan 使用上方选择的角度单位；log 为常用对数，ln 为自然对数，^ 为乘方，% 固定除以100。函数后需配对括号。例：sin(30)=0.5（DEG），2^3=8。最多显示12位有效数字。");
    }
    private void insertScience(String key) {
        // Selection positions can be -1 when the field has none, so both are clamped; end is never
        // before start.
        int start = Math.max(0, scienceInput.getSelectionStart()); int end = Math.max(start, scienceInput.getSelectionEnd());
        // Backspace removes the selected range, or the single character before the cursor; at
        // position 0 with no selection it does nothing. Any other key replaces the selection or is
        // inserted at the cursor.
        if (key.equals("⌫")) { if (end > start) scienceInput.getText().delete(start, end); else if (start > 0) scienceInput.getText().delete(start - 1, start); }
        else scienceInput.getText().replace(start, end, key);
    }

    private void conversion() {
        heading("单位换算", "选择单位与数值，一键换算，也可以交换方向。");
        unitCategory = spinner("换算类别", PracticalTools.CATEGORIES);
        // Category selection is set before its listener is attached, and the listener's `previous`
        // starts at savedCategory, so the first callback returns early instead of wiping the
        // restored from/to selections.
        unitCategory.setSelection(savedCategory);
        unitInput = field("待换算数值", "请输入数值", draft(1, ""), true); unitFrom = spinner("原单位", PracticalTools.units(savedCategory)); unitTo = spinner("目标单位", PracticalTools.units(savedCategory)); unitFrom.setSelection(savedFrom); unitTo.setSelection(savedTo);
        unitCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            int previous = savedCategory;
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A real category change reloads both unit lists, resets them to the first and
                // second unit, and clears any stale result.
                if (previous == position) return; setOptions(unitFrom, PracticalTools.units(position)); setOptions(unitTo, PracticalTools.units(position)); unitTo.setSelection(1); previous = position; if (output != null) answer("填写参数后开始计算");
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Swaps the two selections; the old result is cleared because it no longer matches the
        // direction.
        page.addView(button("⇄ 交换单位", () -> { int fromIndex = unitFrom.getSelectedItemPosition(); unitFrom.setSelection(unitTo.getSelectedItemPosition()); unitTo.setSelection(fromIndex); answer("填写参数后开始计算"); }));
        // The selected positions index into the unit list of the chosen category, for both the
        // conversion and the labels.
        action("开始换算", () -> { int category = unitCategory.getSelectedItemPosition(); int fromIndex = unitFrom.getSelectedItemPosition(); int toIndex = unitTo.getSelectedItemPosition(); String converted = PracticalTools.convert(category, fromIndex, toIndex, value(unitInput)); answer(value(unitInput) + " " + PracticalTools.units(category)[fromIndex] + "\n= " + converted + " " + PracticalTools.units(category)[toIndex]); });
        resultBox(); note("亩为市亩，斤为市斤；加仑为美制加仑。数据容量：KB/MB/GB 采用1000进制，KiB/MiB/GiB 采用1024进制。显示结果保留最多14位有效数字。");
    }

    /**
     * Locale.ROOT gives plain ASCII digits in yyyy-MM-dd, the form dateField's picker parses back
     * by splitting on "-".
     */
    private String today() { return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()); }
    private TextView dateField(String label, String defaultValue) {
        // A null saved value means the field starts at today's date.
        page.addView(text(label, 14, INK)); Button field = button(defaultValue == null ? today() : defaultValue, () -> {});
        // The current text is parsed as year, month and day; the month is 0-based in the picker,
        // so 1 is subtracted here and added back when writing. The picker is limited to 1900-01-01
        // through 9999-12-31.
        field.setContentDescription(label); field.setOnClickListener(view -> { String[] parts = field.getText().toString().split("-"); DatePickerDialog picker = new DatePickerDialog(this, (datePicker, year, month, day) -> field.setText(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day)), Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2])); Calendar min = Calendar.getInstance(); min.clear(); min.set(1900, 0, 1); Calendar max = Calendar.getInstance(); max.clear(); max.set(9999, 11, 31); picker.getDatePicker().setMinDate(min.getTimeInMillis()); picker.getDatePicker().setMaxDate(max.getTimeInMillis()); picker.show(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)); params.setMargins(0, dp(6), 0, dp(14)); page.addView(field, params); return field;
    }
    private void dates() {
        heading("日期计算", "计算日期间隔，安排周期和计划。"); startDate = dateField("开始日期", savedStart); endDate = dateField("结束日期", savedEnd); baseDate = null; dateOffset = null;
        // A negative difference means the end date is earlier; the absolute number of days is
        // shown, with the direction as text.
        action("计算相差天数", () -> { long difference = PracticalTools.days(startDate.getText().toString(), endDate.getText().toString()); answer("日期相差 " + Math.abs(difference) + " 天\n" + (difference < 0 ? "结束日期早于开始日期" : difference == 0 ? "开始与结束为同一天" : "结束日期晚于开始日期") + "\n不额外包含起始日"); });
        // The offset field is switched to whole numbers only, keeping the minus sign for counting
        // backwards.
        baseDate = dateField("推算起始日期", savedBase); dateOffset = field("推算天数", "正数向后，负数向前", draft(2, ""), true); dateOffset.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // The weekday is computed from the returned date string.
        action("推算日期", () -> { String result = PracticalTools.addDays(baseDate.getText().toString(), value(dateOffset)); answer(result + "\n" + PracticalTools.weekday(result)); });
        resultBox(); note("按公历自然日计算，不排除周末和法定节假日。推算结果支持1900年至9999年，正负100万天以内。");
    }

    private void loans() {
        heading("贷款测算", "按金额、固定年利率与月数，测算还款计划。");
        // Loan fields reject a minus sign, and the month field accepts only whole numbers.
        loanAmount = field("贷款金额（元）", "例如 100000", draft(3, ""), false); loanRate = field("固定年利率（%）", "例如 3.6", draft(4, ""), false); loanMonths = field("贷款期限（月）", "例如 120", draft(5, ""), false); loanMonths.setInputType(InputType.TYPE_CLASS_NUMBER); loanMethod = spinner("还款方式", new String[]{"等额本息", "等额本金"}); loanMethod.setSelection(savedLoanMethod);
        // currentLoan is cleared before calculating so that, if loan() throws, the schedule button
        // stays disabled instead of showing an older plan.
        action("测算还款计划", () -> { currentLoan = null; PracticalTools.Loan loan = PracticalTools.loan(value(loanAmount), value(loanRate), value(loanMonths), loanMethod.getSelectedItemPosition() == 1); currentLoan = loan;
            // The summary is kept in loanSummary so the schedule dialog can repeat it. The first
            // and last payments can differ with 等额本金 because principal repayment is equal each
            // month.
            answer(loanSummary = (loanMethod.getSelectedItemPosition() == 0 ? "等额本息" : "等额本金") + " · " + loan.payments.length + " 期\n首月还款  ¥" + PracticalTools.money(loan.payments[0]) + "\n末月还款  ¥" + PracticalTools.money(loan.payments[loan.payments.length - 1]) + "\n利息合计  ¥" + PracticalTools.money(loan.interest) + "\n还款合计  ¥" + PracticalTools.money(loan.total)); });
        // The schedule opens only after a successful calculation and while no error is shown.
        resultBox(); Button schedule = button("查看逐月还款明细", () -> { if (currentLoan == null || output.getText().toString().startsWith("请检查：")) Toast.makeText(this, "请先测算还款计划", Toast.LENGTH_SHORT).show(); else showSchedule(); }); page.addView(schedule);
        // These listeners are attached after field() has set the drafts, so restoring text does
        // not reset anything. Any later edit invalidates the stored plan and clears the result.
        for (EditText field : new EditText[]{loanAmount, loanRate, loanMonths}) field.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { } @Override public void onTextChanged(CharSequence s, int start, int before, int count) { currentLoan = null; answer("填写参数后开始计算"); } @Override public void afterTextChanged(Editable s) { } });
        // Changing the method likewise drops the plan and clears the result until the user
        // recalculates.
        loanMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { currentLoan = null; answer("填写参数后开始计算"); } @Override public void onNothingSelected(AdapterView<?> parent) { } });
        note("仅作数学参考，不提供借款或金融交易。月利率=年利率÷12，不包含手续费、税费、利率调整及提前还款。每期显示金额四舍五入，汇总可能有分位差；实际以贷款机构合同和账单为准。");
    }
    /**
     * One row per payment, numbered from 1, showing payment, principal, interest and remaining
     * balance at index i. The list sits in a fixed 300dp scroll area under the saved summary.
     */
    private void showSchedule() {
        LinearLayout content = column(); TextView summary = text(loanSummary, 15, INK); summary.setPadding(dp(18), dp(12), dp(18), dp(12)); content.addView(summary);
        ScrollView list = new ScrollView(this); LinearLayout rows = column(); rows.setPadding(dp(18), 0, dp(18), dp(18));
        for (int i = 0; i < currentLoan.payments.length; i++) { TextView line = text("第 " + (i + 1) + " 期   还款 ¥" + PracticalTools.money(currentLoan.payments[i]) + "\n本金 " + PracticalTools.money(currentLoan.principals[i]) + "  /  利息 " + PracticalTools.money(currentLoan.interests[i]) + "\n剩余本金 " + PracticalTools.money(currentLoan.balances[i]), 14, INK); line.setPadding(0, dp(12), 0, dp(12)); rows.addView(line); View divider = new View(this); divider.setBackgroundColor(SOFT); rows.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1))); }
        list.addView(rows); content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(300)));
        new AlertDialog.Builder(this).setTitle("逐月还款明细").setView(content).setPositiveButton("关闭", null).show();
    }
}
