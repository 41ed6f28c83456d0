/*
 * Gates start-up on a stored consent version, then restores a calculator expression and hands the
 * screen to a GardenScreen until the keypad is opened. The keypad screen is built in code.
 * Buttons, hardware keys and history picks all go through press, which edits the expression
 * string, and refresh, which re-evaluates it through CalculatorEngine for a live preview. The
 * working state is the three fields expression, result and evaluated, written to SharedPreferences
 * on pause and to the Bundle on recreation. initialize must run before anything touches garden or
 * the views, so the initialized flag guards the back, key and pause handlers.
 */
package com.ixrimex.gglm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CalculatorActivity extends Activity {
    /**
     * onCreate compares the stored consent value with this exact string, so changing it makes
     * every install show the consent dialog again.
     */
    public static final String POLICY_VERSION = "2026-12-03-garden";
    private static final int INK = Color.rgb(26, 49, 43),
            MUTED = Color.rgb(110, 125, 117), GREEN = Color.rgb(36, 94, 80),
            PAPER = Color.rgb(246, 245, 240), SOFT = Color.rgb(227, 234, 224);
    /**
     * When evaluated is true, result was committed with = and saved to history, and the next key
     * decides whether input continues from it.
     */
    private String expression = "", result = "0";
    private boolean evaluated;
    private TextView expressionView, resultView, statusView;
    private HorizontalScrollView expressionScroll, resultScroll;
    /**
     * Entries are kept newest first and capped at 50 by press.
     */
    private JSONArray history = new JSONArray();
    private SharedPreferences store;
    private GardenScreen garden;
    /**
     * True while the calculator screen is showing instead of the garden; back, hardware keys and
     * state saving all branch on it.
     */
    private boolean keypad;
    /**
     * Kept because initialize may run later, from the consent dialog's callback, after onCreate
     * has returned.
     */
    private Bundle initialState;
    /**
     * Stays false until initialize runs; before that, garden and every view are still null, so
     * handlers check this flag first.
     */
    private boolean initialized;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        initialState = state;
        // store is opened before the consent check so it is set however initialize is reached.
        store = getSharedPreferences("calculator_local_v1", MODE_PRIVATE);
        // With no recorded consent, the empty default never matches the version, so the dialog is
        // shown.
        if (!POLICY_VERSION.equals(getSharedPreferences("privacy_consent", MODE_PRIVATE)
                .getString("version", ""))) showConsent(); else initialize();
    }

    private void initialize() {
        Bundle state = initialState;
        initialized = true;
        // Corrupt stored JSON falls back to an empty history instead of stopping start-up.
        try { history = new JSONArray(store.getString("history", "[]")); }
        catch (Exception ignored) { history = new JSONArray(); }
        // A Bundle exists only when the activity is recreated, and it then takes precedence over
        // the values persisted in onPause.
        if (state != null) {
            expression = state.getString("expression", "");
            result = state.getString("result", "0");
            evaluated = state.getBoolean("evaluated", false);
        } else {
            expression = store.getString("expression", "");
            result = store.getString("result", "0");
            evaluated = store.getBoolean("evaluated", false);
        }
        garden = new GardenScreen(this, store);
        // The keypad is reopened only when the saved Bundle says it was showing; otherwise
        // garden.restore gets the Bundle, which is null on a fresh start.
        if (state != null && state.getBoolean("keypad")) openKeypad();
        else garden.restore(state);
    }

    /**
     * buildScreen must come before refresh, because refresh writes into the views that buildScreen
     * creates.
     */
    void openKeypad() { keypad = true; buildScreen(); refresh(); }
    void openTools() { startActivity(new Intent(this, ToolsActivity.class)); }

    /**
     * Back from the keypad returns to the garden home instead of leaving; a true from
     * garden.back() consumes the press; while consent is pending, the default behaviour applies.
     */
    @Override public void onBackPressed() {
        if (initialized && keypad) { keypad = false; garden.home(); }
        else if (initialized && garden.back()) return; else super.onBackPressed();
    }

    /**
     * Each call rebuilds the whole tree and reassigns the view fields, so refresh always targets
     * the views currently on screen.
     */
    private void buildScreen() {
        ScrollView page = new ScrollView(this); page.setFillViewport(true);
        page.setBackgroundColor(PAPER);
        LinearLayout root = column();
        root.setPadding(dp(22), dp(14), dp(22), dp(10));
        page.addView(root, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The back link calls onBackPressed so it follows the same keypad-to-garden path as the
        // system back key.
        TextView back = label("‹  花园首页", 15, GREEN); back.setMinHeight(dp(44));
        back.setGravity(Gravity.CENTER_VERTICAL); back.setOnClickListener(v -> onBackPressed()); back.setLetterSpacing(.15f); root.addView(back);
        LinearLayout heading = row(); heading.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = label("计算器", 30, INK); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        TextView tag = label("日常计算", 12, GREEN); tag.setGravity(Gravity.CENTER);
        tag.setPadding(dp(12), dp(7), dp(12), dp(7)); tag.setBackground(shape(SOFT, 16)); heading.addView(tag); root.addView(heading);

        LinearLayout display = column(); display.setBackground(shape(INK, 24));
        display.setPadding(dp(20), dp(14), dp(20), dp(12));
        LinearLayout.LayoutParams displayParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        displayParams.setMargins(0, dp(6), 0, dp(12)); root.addView(display, displayParams);
        display.addView(label("每一笔，都算清楚", 12, Color.rgb(174, 196, 181)));

        // Expression and result sit in horizontal scrollers on a single line, so long text scrolls
        // sideways instead of wrapping; refresh keeps them scrolled to the right end.
        expressionScroll = new HorizontalScrollView(this); expressionScroll.setHorizontalScrollBarEnabled(false);
        expressionScroll.setFillViewport(true); expressionView = label("0", 20, Color.rgb(196, 211, 201));
        expressionView.setSingleLine(true); expressionView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        expressionView.setContentDescription("当前算式");
        expressionScroll.addView(expressionView, new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32)));
        display.addView(expressionScroll);

        resultScroll = new HorizontalScrollView(this); resultScroll.setHorizontalScrollBarEnabled(false);
        resultScroll.setFillViewport(true); resultView = label("0", 38, Color.WHITE); resultView.setSingleLine(true);
        resultView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); resultView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        resultView.setContentDescription("计算结果，长按复制");
        resultView.setOnLongClickListener(v -> { copyResult(); return true; });
        resultScroll.addView(resultView, new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        display.addView(resultScroll);

        // A polite live region makes screen readers announce each status change.
        statusView = label("输入算式开始计算", 12, Color.rgb(174, 196, 181)); statusView.setGravity(Gravity.END);
        statusView.setPadding(0, dp(5), 0, 0); statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); display.addView(statusView);

        // Six rows of four keys. The labels are passed to press unchanged, so press compares
        // against these exact characters; the minus here is not the ASCII '-' that onKeyUp maps
        // onto it.
        String[][] keys = {{"AC", "(", ")", "⌫"}, {"7", "8", "9", "÷"}, {"4", "5", "6", "×"},
                {"1", "2", "3", "−"}, {"%", "0", ".", "+"}, {"±", "00", "历史", "="}};
        for (String[] line : keys) {
            LinearLayout keyRow = row();
            for (String key : line) {
                boolean equals = key.equals("="), operator = key.equals("÷") || key.equals("×") || key.equals("−") || key.equals("+");
                // The pattern also matches "00" and ".", so both get the white digit style; "=" is
                // green and every other key is soft.
                boolean digit = key.matches("[0-9.]+"); int color = equals ? GREEN : digit ? Color.WHITE : SOFT;
                Button button = new Button(this); button.setText(key); button.setTextSize(key.equals("历史") ? 16 : 24);
                button.setTextColor(equals ? Color.WHITE : INK); button.setAllCaps(false); button.setFontFeatureSettings("tnum");
                button.setTypeface(Typeface.DEFAULT, operator || equals ? Typeface.BOLD : Typeface.NORMAL);
                button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0); button.setPadding(0, 0, 0, 0);
                button.setStateListAnimator(null); button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x223D725D), shape(color, 18), null));
                if (key.equals("⌫")) button.setContentDescription("删除最后一位");
                if (key.equals("AC")) button.setContentDescription("清空算式");
                if (key.equals("±")) button.setContentDescription("切换整个算式的正负");
                // key is a fresh variable on each loop pass, so every listener captures its own
                // label.
                button.setOnClickListener(v -> press(key));
                // Zero width with weight 1 makes the four keys split each row equally.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1); params.setMargins(dp(3), dp(3), dp(3), dp(3));
                keyRow.addView(button, params);
            }
            root.addView(keyRow);
        }
        TextView rule = label("支持括号与运算优先级  ·  长按结果复制", 11, MUTED); rule.setGravity(Gravity.CENTER);
        rule.setPadding(0, dp(10), 0, dp(4)); root.addView(rule);
        Button tools = new Button(this); tools.setText("打开工具箱  ·  科学 / 换算 / 日期 / 贷款"); tools.setTextSize(13); tools.setAllCaps(false); tools.setTextColor(Color.WHITE);
        tools.setBackground(new RippleDrawable(ColorStateList.valueOf(0x223D725D), shape(GREEN, 16), null)); tools.setStateListAnimator(null);
        tools.setOnClickListener(v -> startActivity(new Intent(this, ToolsActivity.class)));
        root.addView(tools, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        LinearLayout legal = row(); String[] legalTitles = {"隐私政策", "用户协议"};
        // Only the second title opens the agreement; the first opens the privacy document.
        for (int i = 0; i < 2; i++) { String name = legalTitles[i]; TextView p = label(name, 12, GREEN); p.setGravity(Gravity.CENTER); p.setMinHeight(dp(48)); p.setOnClickListener(v -> openDocument(name.equals("用户协议"))); legal.addView(p, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); }
        root.addView(legal);
        TextView settings = label("使用说明与设置", 12, GREEN); settings.setGravity(Gravity.CENTER); settings.setMinHeight(dp(48));
        settings.setOnClickListener(v -> showAbout()); root.addView(settings); setContentView(page);
    }

    /**
     * Checks run in order: history and AC return at once, = commits, a committed result is
     * resolved next, and only then is the expression edited under the 160-character cap.
     */
    private void press(String key) {
        if (key.equals("历史")) { showHistory(); return; }
        if (key.equals("AC")) { expression = ""; result = "0"; evaluated = false; refresh(); return; }
        if (key.equals("=")) {
            // Newest entry first, keeping at most 50 records
            if (!expression.isEmpty() && !evaluated) try {
                // result changes only when evaluation succeeds. A thrown IllegalArgumentException
                // shows the engine's message and leaves history untouched; any other exception,
                // such as from the JSON calls, is reported as a save failure.
                result = CalculatorEngine.evaluate(expression);
                JSONObject item = new JSONObject(); item.put("expression", expression); item.put("result", result);
                JSONArray next = new JSONArray(); next.put(item);
                // The new item goes first, followed by at most 49 old ones, so with 50 stored
                // entries, indices 0 to 48 are kept and the oldest one drops.
                for (int i = 0; i < Math.min(49, history.length()); i++) next.put(history.get(i));
                history = next; store.edit().putString("history", history.toString()).apply();
                evaluated = true; refresh();
            } catch (IllegalArgumentException invalid) { error(invalid.getMessage()); }
            catch (Exception saveFailure) { error("无法保存记录，请重试"); }
            return;
        }
        // After a result, operators continue from it; anything else starts a new expression
        if (evaluated) { expression = "+−×÷%⌫±".contains(key) ? result : ""; evaluated = false; }
        // Backspace on an empty expression does nothing. Right after =, the evaluated branch first
        // copies the result in, so a result of "12.5" becomes "12.".
        if (key.equals("⌫")) {if (!expression.isEmpty()) expression = expression.substring(0, expression.length() - 1);}
        else if (key.equals("±")) {
            // Toggling wraps the whole expression as "−(…)" and unwraps when it starts with "−("
            // and the matching ")" ends it. For example, "5+3" becomes "−(5+3)" and then "5+3"
            // again, while "−(1)+(2)" is wrapped. An empty expression starts as a bare minus.
            if (expression.startsWith("−(") && wrappedWhole())
                expression = expression.substring(2, expression.length() - 1);
            else if (!expression.isEmpty()) appendWrapped();
            else expression = "−";
        }
        else if (expression.length() + key.length() > 160) toast("算式最多 160 个字符");
        else {
            // A "(" after a digit, ")" or "%" gets an implied ×, so "2" then "(" gives "2×("; a
            // digit after ")" or "%" does the same, so "(3)" then "4" gives "(3)×4".
            if (key.equals("(")) {if (endsValue()) expression += "×"; expression += key;}
            else if (key.matches("[0-9.]+")) {if (expression.endsWith(")") || expression.endsWith("%")) expression += "×"; expression += key;}
            else expression += key;
            // The inserted × can pass the cap that was checked before it: 159 characters ending in
            // a digit plus "(" gives 161, which is cut back to 160 and drops the new bracket.
            if (expression.length() > 160) expression = expression.substring(0, 160);
        }
        refresh();
    }

    /**
     * The wrapper adds three characters, so 157 is the longest expression that still fits the 160
     * cap.
     */
    private void appendWrapped() {
        if (expression.length() <= 157) expression = "−(" + expression + ")";
        else toast("算式过长，请先计算");
    }

    /** True when the bracket that opens at index 1 closes at the last character. */
    private boolean wrappedWhole() {
        // Scanning starts at the bracket after the leading minus, and open tracks nesting depth.
        // For "−((1))" the depth goes 1, 2, 1, 0 and reaches zero at the last index, so the result
        // is true; an unbalanced "−(1" never reaches zero and gives false.
        int open = 0;
        for (int i = 1; i < expression.length(); i++) {
            if (expression.charAt(i) == '(') open++;
            else if (expression.charAt(i) == ')' && --open == 0) return i == expression.length() - 1;
        }
        return false;
    }

    /**
     * Used only to insert an implied × before "("; a trailing "." does not count, so "3." then "("
     * gives "3.(".
     */
    private boolean endsValue() {
        if (expression.isEmpty()) return false; char c = expression.charAt(expression.length() - 1);
        return Character.isDigit(c) || c == ')' || c == '%';
    }

    /**
     * While nothing is committed, each edit re-evaluates the whole expression, and a valid preview
     * also overwrites the result field. Incomplete input shows a dash without the error colour,
     * and the status colour is reset here, which undoes error().
     */
    private void refresh() {
        expressionView.setText(expression.isEmpty() ? "0" : expression); statusView.setTextColor(Color.rgb(174, 196, 181));
        if (evaluated) { resultView.setText(result); statusView.setText("已保存至历史  ·  长按结果复制"); }
        else if (expression.isEmpty()) { resultView.setText("0"); statusView.setText("输入算式开始计算"); }
        else try { result = CalculatorEngine.evaluate(expression); resultView.setText(result); statusView.setText("按 = 确认并保存"); }
        catch (IllegalArgumentException ignored) { resultView.setText("—"); statusView.setText("继续输入，或按 = 检查算式"); }
        // post defers scrolling until after layout, so fullScroll sees the new text width.
        expressionScroll.post(() -> expressionScroll.fullScroll(View.FOCUS_RIGHT)); resultScroll.post(() -> resultScroll.fullScroll(View.FOCUS_RIGHT));
    }

    /**
     * Leaves expression and evaluated as they are, so the user can keep editing; the next refresh
     * restores the normal colour.
     */
    private void error(String message) { statusView.setTextColor(Color.rgb(255, 180, 164)); statusView.setText(message); resultView.setText("—"); }

    /**
     * Copies a fresh evaluation of the current expression instead of the result field, so an
     * incomplete expression only shows a toast and writes nothing.
     */
    private void copyResult() {
        if (expression.isEmpty()) { toast("请先输入算式"); return; }
        try {
            String value = CalculatorEngine.evaluate(expression);
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("计算结果", value));
            toast("已复制结果");
        } catch (IllegalArgumentException ignored) { toast("请先完成计算"); }
    }

    /**
     * With an empty history, only an explanatory dialog is shown.
     */
    private void showHistory() {
        if (history.length() == 0) { new AlertDialog.Builder(this).setTitle("计算历史")
                .setMessage("还没有记录。按 = 后，最近 50 条计算会保存在本机。")
                .setPositiveButton("知道了", null).show(); return; }
        String[] labels = new String[history.length()];
        // optJSONObject yields null for entries that are not objects; these are listed as invalid,
        // and tapping them does nothing.
        for (int i = 0; i < history.length(); i++) { JSONObject item = history.optJSONObject(i);
            labels[i] = item == null ? "无效记录" : item.optString("expression") + "\n= " + item.optString("result"); }
        new AlertDialog.Builder(this).setTitle("最近计算 · 点击继续").setItems(labels, (dialog, i) -> {
            JSONObject item = history.optJSONObject(i); if (item == null) return;
            // Restoring marks the entry as committed, so = is ignored, an operator continues from
            // the stored result and a digit starts a new expression.
            expression = item.optString("expression", ""); result = item.optString("result", "0"); evaluated = true; refresh(); })
                .setPositiveButton("关闭", null).setNeutralButton("清空记录", (dialog, i) -> new AlertDialog.Builder(this).setTitle("清空计算历史？")
                        .setMessage("将删除本机保存的计算记录，此操作无法撤销。").setNegativeButton("取消", null)
                        .setPositiveButton("清空", (confirm, ignored) -> { history = new JSONArray(); store.edit().remove("history").apply(); toast("计算历史已清空"); }).show()).show();
    }

    /**
     * LegalActivity receives "terms" or "privacy" in the document extra.
     */
    void openDocument(boolean agreement) {
        startActivity(new Intent(this, LegalActivity.class).putExtra("document", agreement ? "terms" : "privacy"));
    }

    private void showConsent() {
        // A plain placeholder fills the screen behind the dialog, since no layout exists until
        // initialize runs.
        TextView screen = label("掘金花园", 24, GREEN); screen.setGravity(Gravity.CENTER); screen.setBackgroundColor(PAPER); setContentView(screen);
        TextView message = label("欢迎使用掘金花园。使用前请阅读《隐私政策》和《用户协议》。计算在本机完成，日常算式、最近50条记录及主动保存的花盆用土方案保存在本机；只有主动复制时才会写入剪贴板。\n\n开发者：示例工作室\n客服电话：000-0000-0000", 15, INK);
        message.setPadding(dp(24), dp(16), dp(24), dp(12)); message.setLineSpacing(dp(4), 1.1f);
        SpannableString linked = new SpannableString(message.getText());
        String[] names = {"《隐私政策》", "《用户协议》"};
        // Each span is located by searching the message text; both bracketed names appear in that
        // text, so the start index is found.
        for (int i = 0; i < 2; i++) { String name = names[i]; int start = linked.toString().indexOf(name); linked.setSpan(new ClickableSpan() {
            @Override public void onClick(View view) { openDocument(name.contains("用户协议")); }
        }, start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); }
        // Without LinkMovementMethod, taps on the ClickableSpans would not be delivered.
        message.setText(linked); message.setMovementMethod(LinkMovementMethod.getInstance());
        ScrollView scroll = new ScrollView(this); scroll.addView(message);
        // The dialog cannot be cancelled, so the only ways out are finishing the activity or
        // recording the version and running initialize.
        new AlertDialog.Builder(this).setTitle("隐私保护提示").setView(scroll).setCancelable(false)
                .setNegativeButton("不同意并退出", (d, w) -> finish())
                .setPositiveButton("同意并继续", (d, w) -> { getSharedPreferences("privacy_consent", MODE_PRIVATE).edit().putString("version", POLICY_VERSION).apply(); initialize(); }).show();
    }

    /**
     * Item 0 shows rules and version, item 1 clears calculator data, and item 2 also removes
     * consent and closes the activity.
     */
    void showAbout() {
        String[] items = {"计算规则与版本", "清除计算器数据", "撤回隐私同意并退出"};
        new AlertDialog.Builder(this).setTitle("使用说明与设置").setItems(items, (dialog, item) -> {
            if (item == 0) new AlertDialog.Builder(this).setTitle("计算规则与版本")
                    .setMessage("掘金花园 0.5.47\n开发者：示例工作室\n客服电话：000-0000-0000\n\n日常运算最多20位有效数字。%固定表示除以100，100+10%=100.1。±切换整个算式的正负。\n\n科学计算为近似值，显示最多12位有效数字。请核对角度/弧度模式。\n\n更多工具可在工具箱中打开，具体规则见对应页面和用户协议。")
                    .setPositiveButton("关闭", null).show();
            else new AlertDialog.Builder(this).setTitle(item == 1 ? "清除计算器数据？" : "撤回同意并退出？")
                    .setMessage("将删除本机保存的当前算式、计算历史和花盆用土方案。" + (item == 2 ? "再次打开应用时将重新提示隐私政策。" : "此操作无法撤销。"))
                    .setNegativeButton("取消", null).setPositiveButton("确认", (d, w) -> {
                        // clear() empties the whole preferences file, which is the same store
                        // passed to GardenScreen. The in-memory fields are reset too, so the next
                        // onPause writes empty values instead of restoring the old ones.
                        store.edit().clear().apply(); expression = ""; result = "0"; evaluated = false; history = new JSONArray();
                        // initialized is set to false before finish, so the onPause that follows
                        // skips writing the expression back into the cleared store.
                        if (item == 2) { getSharedPreferences("privacy_consent", MODE_PRIVATE).edit().clear().apply(); initialized = false; finish(); }
                        else { if (keypad) refresh(); else garden.home(); toast("计算数据已清除"); }
                    }).show();
        }).setPositiveButton("关闭", null).show();
    }

    /**
     * Hardware keys are handled only while the keypad is showing. Shift with = is left to the
     * character path, which yields '+'.
     */
    @Override public boolean onKeyUp(int code, KeyEvent event) {
        if (!initialized || !keypad) return super.onKeyUp(code, event);
        if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER || (code == KeyEvent.KEYCODE_EQUALS && !event.isShiftPressed())) { press("="); return true; }
        if (code == KeyEvent.KEYCODE_DEL) { press("⌫"); return true; }
        char key = (char) event.getUnicodeChar();
        // ASCII *, / and - are mapped to the keypad's ×, ÷ and − characters, so press's string
        // comparisons match the on-screen keys.
        if ("0123456789.+-*/()%".indexOf(key) >= 0 && key != 0) { press(Character.toString(key).replace('*', '×').replace('/', '÷').replace('-', '−')); return true; }
        return super.onKeyUp(code, event);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Garden state is saved only while the garden is showing, and garden is still null while
        // consent is pending.
        state.putBoolean("keypad", keypad); if (garden != null && !keypad) garden.saveState(state);
        state.putString("expression", expression); state.putString("result", result); state.putBoolean("evaluated", evaluated); super.onSaveInstanceState(state);
    }

    /**
     * Skipped before initialize, so the default field values do not overwrite the stored
     * expression while the consent dialog is up.
     */
    @Override protected void onPause() {
        super.onPause(); if (!initialized) return; store.edit().putString("expression", expression).putString("result", result)
                .putBoolean("evaluated", evaluated).apply();
    }

    private LinearLayout column() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout row() { LinearLayout h = new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL); return h; }
    private TextView label(String text, int size, int color) { TextView v = new TextView(this); v.setText(text); v.setTextSize(size); v.setTextColor(color); return v; }
    private GradientDrawable shape(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /**
     * Rounds density-scaled pixels; for example, 48 at density 2.75 gives 132.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
}
