/*
 * Runs a multi-page Android flow, built entirely in code, that works out how many litres of
 * potting soil a set of identical pots needs and how many bags to buy at what cost. All user input
 * lives in the Bundle `draft` as strings keyed by field name. Each page change throws away and
 * rebuilds the whole view tree, registers that page's editors in `fields`, and relies on `collect`
 * to copy their trimmed text back into `draft` before leaving. Pages run home, form, prices,
 * result, with a flower picker branching off the form, and `back` walks that chain in reverse.
 * Volumes and bag plans come from GardenMath, and saved plans are kept as one JSON array string in
 * SharedPreferences, with the latest saved plan first.
 */
package com.ixrimex.gglm;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no lifecycle of its own: the host activity calls `restore` to draw the first page and
 * `saveState` to keep the draft and current page across recreation.
 */
final class GardenScreen {
    /**
     * Page identifiers stored in `screen`; the flower picker uses the literal "flowers" instead of
     * a constant, and unknown values fall back to the dashboard in both `render` and `back`.
     */
    private static final String HOME = "home", FORM = "form", PRICES = "prices", RESULT = "result";
    private static final int GREEN = 0xff294f3d, LILAC = 0xffe9e3f1, BLUSH = 0xfff4dfd9;
    private static final int PAPER = 0xfffcfaf5, PALE = 0xffe5eddf, LINE = 0xffd8ded1;
    private static final int INK = 0xff243d31, MUTED = 0xff58665b, WHITE = 0xffffffff;
    /**
     * Holds only the editors of the page currently shown, because `render` clears it. Values typed
     * on other pages stay in `draft` untouched.
     */
    private final LinkedHashMap<String, EditText> fields = new LinkedHashMap<>();
    private final CalculatorActivity app;
    private final SharedPreferences store;
    /**
     * Every entry, numbers included, is stored as a String; readers supply defaults for missing
     * keys (for example, "box" for shape).
     */
    private Bundle draft = new Bundle();
    private ScrollView scroll;
    private LinearLayout body;
    private String screen = HOME;

    GardenScreen(CalculatorActivity app, SharedPreferences store) {
        this.app = app;
        this.store = store;
    }

    /**
     * Adopts the saved draft and page only when the saved bundle holds a "garden" entry; otherwise
     * it keeps the current state. Either way it draws a page.
     */
    void restore(Bundle save) {
        if (save != null && save.getBundle("garden") != null) {
            draft = save.getBundle("garden");
            screen = save.getString("gardenPage", HOME);
        }
        render();
    }

    /**
     * Collects first so text typed on the current page but not yet committed is included, then
     * stores a copy so later edits to `draft` do not change the saved bundle.
     */
    void saveState(Bundle save) {
        collect();
        save.putBundle("garden", new Bundle(draft));
        save.putString("gardenPage", screen);
    }

    void home() {
        screen = HOME;
        render();
    }

    /**
     * Returns false only on the dashboard so the caller can handle the back press itself; every
     * other page consumes it and steps one page back.
     */
    boolean back() {
        switch (screen) {
            case HOME: return false;
            case FORM: {
                home();
                break;
            }
            case PRICES: {
                go(FORM);
                break;
            }
            case RESULT: {
                go(PRICES);
                break;
            }
            // Leaving the picker this way keeps whatever flower was already chosen.
            case "flowers": {
                go(FORM);
                break;
            }
            default: {
                home();
                break;
            }
        }
        return true;
    }

    /**
     * Overwrites the draft entry of every editor on the current page with its trimmed text, so a
     * cleared editor stores "" rather than removing the key.
     */
    private void collect() {
        for (String key : fields.keySet()) draft.putString(key, fields.get(key).getText().toString().trim());
    }

    /**
     * Collecting before switching is what keeps input on the page being left; `home` does not
     * collect, so input typed on the form is not kept when going home.
     */
    private void go(String page) {
        collect();
        screen = page;
        render();
    }

    /**
     * Rebuilds the page from scratch: `fields` is cleared first because the page builders below
     * register fresh editors, and old editor references would otherwise be collected.
     */
    private void render() {
        fields.clear();
        scroll = new ScrollView(app);
        scroll.setFillViewport(true);
        body = column();
        body.setFocusableInTouchMode(true);
        pad(body, 22, 18, 22, 20);
        scroll.addView(body);
        FrameLayout content = new FrameLayout(app);
        content.setBackgroundColor(PAPER);
        ImageView backdrop = new ImageView(app);
        backdrop.setImageResource(R.drawable.garden_floral_backdrop);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The floral backdrop is stronger on the dashboard and faded behind the data-entry pages.
        backdrop.setAlpha(HOME.equals(screen) ? 0.66f : 0.22f);
        backdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        content.addView(backdrop, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        content.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        app.setContentView(content);
        switch (screen) {
            case HOME: { dashboard(); break; }
            case FORM: { form(); break; }
            case PRICES: { prices(); break; }
            case RESULT: { result(); break; }
            case "flowers": { flowerPicker(); break; }
            default: { dashboard(); break; }
        }
        // `body` was made focusable in touch mode, so it takes focus itself and no editor starts
        // out focused after a rebuild.
        body.requestFocus();
    }

    /**
     * Converts density-independent units to pixels, rounded; at density 2.0, 22 becomes 44 px.
     */
    private int dp(int value) {
        return Math.round(value * app.getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(app);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(app);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private void pad(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    private GradientDrawable bg(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(app);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    private TextView heading(String value, int size) {
        TextView view = text(value, size, INK);
        view.setTypeface(Typeface.create("serif", Typeface.BOLD));
        return view;
    }

    private void gap(LinearLayout parent, int height) {
        // Adds an empty spacer 1 px wide and `height` dp tall; inside a vertical column only the
        // height matters.
        parent.addView(new View(app), 1, dp(height));
    }

    /**
     * A zero width with weight 1 lets the child share leftover horizontal space equally with its
     * weighted siblings.
     */
    private void weight(LinearLayout parent, View child) {
        parent.addView(child, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    private void rule(LinearLayout parent) {
        View line = new View(app);
        line.setBackgroundColor(LINE);
        parent.addView(line, LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
    }

    private void action(View view, int color, int radius, Runnable click) {
        // Wraps the rounded fill in a ripple with a translucent tint, so every tappable view gets
        // the same press feedback.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22385440), bg(color, radius), null));
        view.setFocusable(true);
        view.setOnClickListener(ignored -> click.run());
    }

    private TextView button(String label, int color, int textColor, Runnable click) {
        TextView view = text(label, 15, textColor);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(48));
        pad(view, 12, 6, 12, 6);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        action(view, color, 15, click);
        return view;
    }

    private void image(FrameLayout parent, int resource, int width, int height, int gravity,
                       int rightMargin, int bottomMargin) {
        ImageView image = new ImageView(app);
        image.setImageResource(resource);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(width), dp(height), gravity);
        params.rightMargin = dp(rightMargin);
        params.bottomMargin = dp(bottomMargin);
        parent.addView(image, params);
    }

    private void dashboard() {
        LinearLayout header = row();
        weight(header, heading("掘金花园", 27));
        header.addView(button("设置", PAPER, MUTED, app::showAbout));
        body.addView(header);
        rule(body);
        gap(body, 18);
        FrameLayout hero = new FrameLayout(app);
        hero.setBackground(bg(BLUSH, 22));
        hero.setClipToOutline(true);
        // Caps the rose image at 210 dp or 44% of the screen width, whichever is smaller; a 360 dp
        // screen gives round(158.4) = 158 dp.
        int imageWidth = Math.min(210, Math.round(app.getResources().getConfiguration().screenWidthDp * 0.44f));
        image(hero, R.drawable.garden_rose, imageWidth, 180, Gravity.BOTTOM | Gravity.RIGHT, -6, 0);
        LinearLayout copy = column();
        pad(copy, 18, 21, 0, 12);
        copy.addView(text("花园测算", 13, 0xff7c514d));
        gap(copy, 10);
        copy.addView(heading("花盆用土\n与采购预算", 25));
        gap(copy, 16);
        copy.addView(button("新盆装土  →", GREEN, WHITE, () -> start(false, false)),
                new LinearLayout.LayoutParams(dp(126), LinearLayout.LayoutParams.WRAP_CONTENT));
        copy.addView(button("旧盆换盆  →", BLUSH, GREEN, () -> start(false, true)),
                new LinearLayout.LayoutParams(dp(126), LinearLayout.LayoutParams.WRAP_CONTENT));
        hero.addView(copy, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
        int baseHeight = dp(222);
        int minimumHeight = dp(244);
        // The hero grows with the user's font scale but never drops below 244 dp; at scale 1.0 the
        // 222 dp base loses to 244 dp, and at scale 1.3 on a density-1 screen it becomes 288 px.
        int heroHeight = Math.max(minimumHeight, (int) (baseHeight * app.getResources().getConfiguration().fontScale));
        body.addView(hero, LinearLayout.LayoutParams.MATCH_PARENT, heroHeight);
        gap(body, 24);
        LinearLayout plansHeader = row();
        weight(plansHeader, heading("我的用土方案", 21));
        plansHeader.addView(button("看示例  ↗", PAPER, GREEN, () -> start(true, false)));
        body.addView(plansHeader);
        // Saved plans are re-read from preferences each time the dashboard is drawn, so a save or
        // delete shows up after the next `home`.
        JSONArray records = records();
        if (records.length() == 0) {
            LinearLayout emptyCard = column();
            pad(emptyCard, 18, 18, 18, 18);
            emptyCard.setBackground(bg(0xffeef1e8, 16));
            emptyCard.addView(text("还没有用土方案", 16, INK));
            gap(emptyCard, 6);
            emptyCard.addView(text("保存后可在这里调整花盆尺寸和购土预算。", 13, MUTED));
            body.addView(emptyCard);
        }
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.optJSONObject(index);
            // Array entries that are not JSON objects are skipped instead of failing the page.
            if (record != null) recordRow(record);
        }
        gap(body, 24);
        body.addView(heading("日常工具", 18));
        gap(body, 10);
        LinearLayout tools = row();
        weight(tools, button("普通计算器", PALE, GREEN, app::openKeypad));
        tools.addView(new View(app), dp(10), 1);
        weight(tools, button("计算工具箱", LILAC, INK, app::openTools));
        body.addView(tools);
        gap(body, 18);
        LinearLayout links = row();
        weight(links, button("隐私政策", 0xcffcfaf5, MUTED, () -> app.openDocument(false)));
        weight(links, button("用户协议", 0xcffcfaf5, MUTED, () -> app.openDocument(true)));
        body.addView(links);
    }

    /**
     * A missing key reads as an empty list, while malformed stored JSON throws an
     * IllegalStateException out of whatever page is being drawn.
     */
    private JSONArray records() {
        try {
            return new JSONArray(store.getString("gardenPlans", "[]"));
        } catch (JSONException exception) {
            throw new IllegalStateException("无法读取换盆方案", exception);
        }
    }

    private void recordRow(final JSONObject record) {
        LinearLayout item = row();
        pad(item, 8, 7, 12, 7);
        // Opening a plan replaces the draft with every stored key as a string (including id and
        // summary) and jumps straight to the result page, which recomputes everything from those
        // inputs.
        action(item, PALE, 14, () -> {
            draft = new Bundle();
            Iterator<String> keys = record.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                draft.putString(key, record.optString(key));
            }
            screen = RESULT;
            render();
        });
        // Passes null for the id when the record has no "flowerId" key at all, together with the
        // stored "flower" text.
        GardenFlowers savedFlower = GardenFlowers.resolve(
                record.has("flowerId") ? record.optString("flowerId") : null, record.optString("flower"));
        if (savedFlower != null) addFlowerArt(item, savedFlower, 48);
        LinearLayout copy = column();
        pad(copy, 10, 0, 0, 0);
        copy.addView(text(record.optString("name"), 16, INK));
        gap(copy, 4);
        // The flower name, when one resolves, is placed before the stored summary line.
        String flowerPrefix = savedFlower == null ? "" : savedFlower.name + " · ";
        copy.addView(text(flowerPrefix + record.optString("summary"), 13, MUTED));
        weight(item, copy);
        item.addView(text("›", 23, GREEN));
        body.addView(item);
        gap(body, 6);
    }

    private void start(boolean sample, boolean repotting) {
        // Starts a fresh draft. The sample preset fills a 60 × 25 × 12 box with four pots and two
        // bag offers, and later keys overwrite the default count of 1.
        draft = new Bundle();
        draft.putString("name", sample ? "阳台月季" : "");
        draft.putString("flowerId", sample ? "2" : "");
        draft.putString("use", repotting ? "repot" : "new");
        draft.putString("shape", "box");
        draft.putString("count", "1");
        if (sample) {
            String[][] values = {
                    {"length", "60"}, {"width", "25"}, {"depth", "12"}, {"count", "4"}, {"stock", "0"},
                    {"sizeA", "20"}, {"costA", "18"}, {"sizeB", "30"}, {"costB", "25"}};
            for (String[] pair : values) draft.putString(pair[0], pair[1]);
        }
        screen = FORM;
        render();
    }

    private void pageTitle(String title, String progress) {
        LinearLayout top = row();
        // The button ignores the boolean from `back`; on these pages it always moves one step
        // back.
        top.addView(button("‹  返回", PAPER, GREEN, this::back));
        TextView position = text(progress, 13, MUTED);
        position.setGravity(Gravity.END);
        weight(top, position);
        body.addView(top);
        rule(body);
        gap(body, 18);
        body.addView(heading(title, 28));
        gap(body, 16);
    }

    private GardenFlowers flower() {
        return GardenFlowers.resolve(draft.getString("flowerId"), draft.getString("flower"));
    }

    private boolean repot() {
        // A draft without a "use" key counts as repotting; `start` always sets the key, so this
        // default only matters for records that lack it.
        return "repot".equals(draft.getString("use", "repot"));
    }

    private String purpose() {
        return repot() ? "旧盆换盆" : "新盆装土";
    }

    private String defaultName() {
        // Prefixes the flower name when one is chosen, so an unnamed plan gets a name from its
        // flower and its purpose.
        return (flower() == null ? "" : flower().name) + purpose();
    }

    private String shapeKey() {
        return draft.getString("shape", "box");
    }

    private void addFlowerArt(LinearLayout parent, GardenFlowers value, int sizeDp) {
        ImageView image = new ImageView(app);
        image.setImageResource(value.art);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        parent.addView(image, dp(sizeDp), dp(sizeDp));
    }

    /**
     * The search box is not registered in `fields`, so its text is never collected into the draft
     * and resets each time the picker opens.
     */
    private void flowerPicker() {
        pageTitle("选择花卉", GardenFlowers.ALL.length + " 种");
        final EditText search = new EditText(app);
        search.setSingleLine(true);
        search.setHint("搜索花名");
        search.setContentDescription("搜索花名");
        search.setTextSize(16);
        search.setBackground(bg(WHITE, 12));
        pad(search, 14, 8, 14, 8);
        body.addView(search, LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        body.addView(button("暂不选花", PAPER, MUTED, () -> selectFlower(null)));
        final LinearLayout grid = column();
        body.addView(grid);
        fillFlowers(grid, "");
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fillFlowers(grid, s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Lays matching flowers out three per row; the match is a plain substring test, so an empty
     * query shows every flower.
     */
    private void fillFlowers(LinearLayout grid, String query) {
        grid.removeAllViews();
        LinearLayout current = null;
        int visible = 0;
        for (final GardenFlowers value : GardenFlowers.ALL) {
            if (!value.name.contains(query)) continue;
            // A new row starts at every third match, so `current` is always set by the time a
            // second or third cell needs it.
            if (visible % 3 == 0) {
                current = row();
                grid.addView(current);
                gap(grid, 8);
            }
            if (visible % 3 != 0) current.addView(new View(app), dp(8), 1);
            LinearLayout cell = column();
            cell.setGravity(Gravity.CENTER);
            pad(cell, 3, 8, 3, 8);
            // Compares by identity with the flower resolved from the draft, so the current choice
            // is tinted and marked with a tick.
            boolean selected = value == flower();
            action(cell, selected ? BLUSH : 0xfff4f2ea, 14, () -> selectFlower(value));
            cell.setContentDescription(value.name);
            cell.setSelected(selected);
            addFlowerArt(cell, value, 58);
            TextView name = text(value.name + (selected ? " ✓" : ""), 14, INK);
            name.setGravity(Gravity.CENTER);
            cell.addView(name);
            weight(current, cell);
            visible++;
        }
        if (visible == 0) {
            grid.addView(text("没有找到这个花名", 15, MUTED));
            return;
        }
        // Pads the last row with weighted empty views so a lone final cell keeps one third of the
        // width; seven matches give rows of 3, 3 and 1, and the last row gets two fillers.
        while (visible % 3 != 0) {
            current.addView(new View(app), dp(8), 1);
            weight(current, new View(app));
            visible++;
        }
    }

    /**
     * Hides the keyboard that the search box may have opened, stores "" when no flower is chosen,
     * then returns to the form.
     */
    private void selectFlower(GardenFlowers value) {
        InputMethodManager input = (InputMethodManager) app.getSystemService(CalculatorActivity.INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(body.getWindowToken(), 0);
        draft.putString("flowerId", value == null ? "" : String.valueOf(value.id));
        go(FORM);
    }

    private void form() {
        pageTitle(purpose(), "测量花盆   1 / 3");
        LinearLayout flowerSelector = row();
        pad(flowerSelector, 12, 6, 12, 6);
        action(flowerSelector, PALE, 14, () -> go("flowers"));
        if (flower() != null) addFlowerArt(flowerSelector, flower(), 42);
        TextView selectedName = text(flower() == null ? "选择花名（可选）" : flower().name, 16, INK);
        weight(flowerSelector, selectedName);
        flowerSelector.addView(text("30 种花卉  ›", 14, GREEN));
        flowerSelector.setContentDescription("选择花卉");
        body.addView(flowerSelector);
        gap(body, 12);
        field(body, "name", "方案名称", "例如：客厅窗边", false);
        String[] keys = {"box", "round", "taper"};
        String[] labels = {"长方花槽", "直筒圆盆", "收底圆盆"};
        LinearLayout shapes = row();
        for (int index = 0; index < 3; index++) {
            final String key = keys[index];
            // Changing shape collects first because `render` rebuilds the editors from the draft;
            // it stays on the form instead of going through `go`.
            boolean selected = key.equals(shapeKey());
            weight(shapes, button(labels[index], selected ? PALE : PAPER, INK, () -> {
                collect();
                draft.putString("shape", key);
                render();
            }));
        }
        body.addView(shapes);
        LinearLayout dimensions = row();
        // Which dimension keys are shown depends on the shape, and values entered for other shapes
        // stay in the draft unused.
        if (shapeKey().equals("box")) {
            numeric(dimensions, "length", "内长 cm");
            numeric(dimensions, "width", "内宽 cm");
        } else if (shapeKey().equals("round")) {
            numeric(dimensions, "diameter", "内径 cm");
        } else {
            numeric(dimensions, "top", "土面内径 cm");
            numeric(dimensions, "bottom", "盆底内径 cm");
        }
        body.addView(dimensions);
        LinearLayout fillAndCount = row();
        numeric(fillAndCount, "depth", "填土深度 cm");
        numeric(fillAndCount, "count", "相同花盆数");
        body.addView(fillAndCount);
        // The kept root-ball volume is asked for only when repotting; `root` also ignores it
        // otherwise.
        if (repot()) field(body, "root", "每盆保留根团体积 L", "不保留可留空", true);
        field(body, "stock", "已有可用余土 L", "0", true);
        body.addView(text("从实际铺土的底部量到预定土面，略去盆沿留空和垫底层。", 13, MUTED));
        gap(body, 12);
        // Checks both the pot volume and the stock before moving on. Any IllegalArgumentException
        // from those checks shows its message in a dialog, and the user stays on the form.
        body.addView(button("计算需要多少土  →", GREEN, WHITE, () -> {
            collect();
            try {
                volume();
                stock();
                go(PRICES);
            } catch (IllegalArgumentException exception) {
                error(exception);
            }
        }));
    }

    /**
     * Seeds the editor from the draft, limits it to 12 characters for numbers or 36 for text, and
     * registers it in `fields` so `collect` picks its value up.
     */
    private void field(LinearLayout parent, String key, String label, String hint, boolean numeric) {
        parent.addView(text(label, 13, MUTED));
        gap(parent, 5);
        EditText editor = new EditText(app);
        editor.setSingleLine(true);
        editor.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                : InputType.TYPE_CLASS_TEXT);
        editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(numeric ? 12 : 36)});
        editor.setTextSize(17);
        editor.setTextColor(INK);
        editor.setHintTextColor(MUTED);
        editor.setHint(hint);
        editor.setContentDescription(label);
        editor.setText(draft.getString(key, ""));
        editor.setSelectAllOnFocus(true);
        GradientDrawable shape = bg(WHITE, 10);
        shape.setStroke(dp(1), LINE);
        editor.setBackground(shape);
        pad(editor, 12, 8, 12, 8);
        parent.addView(editor, LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        fields.put(key, editor);
        gap(parent, 12);
    }

    private void numeric(LinearLayout parent, String key, String label) {
        LinearLayout cell = column();
        // Adds a 10 dp spacer before every cell except the first in the row.
        if (parent.getChildCount() > 0) parent.addView(new View(app), dp(10), 1);
        gap(cell, 8);
        field(cell, key, label, "请输入", true);
        weight(parent, cell);
    }

    private BigDecimal positive(String key, String label, int limit, int scale) {
        // Reads the raw draft string, using "" when the key is missing, and returns whatever
        // GardenMath.positive yields for it.
        return GardenMath.positive(draft.getString(key, ""), label, limit, scale);
    }

    private int count() {
        // Pot count uses scale 0 and limit 500, then truncates to an int.
        return positive("count", "花盆数", 500, 0).intValue();
    }

    private BigDecimal potLitres() {
        BigDecimal depth = positive("depth", "填土深度", 250, 2);
        if (shapeKey().equals("taper")) {
            BigDecimal top = positive("top", "土面内径", 500, 2);
            BigDecimal bottom = positive("bottom", "盆底内径", 500, 2);
            // A tapered pot may have equal diameters but not a wider bottom; top 30 with bottom 35
            // is rejected.
            if (bottom.compareTo(top) > 0) {
                throw new IllegalArgumentException("收底圆盆的盆底内径应小于或等于土面内径");
            }
            return GardenMath.frustumLitres(top, bottom, depth);
        }
        // A round pot passes zero as its width and its diameter in place of a length.
        boolean round = shapeKey().equals("round");
        return GardenMath.litres(round, positive(round ? "diameter" : "length", round ? "内径" : "内长", 500, 2),
                round ? BigDecimal.ZERO : positive("width", "内宽", 500, 2), depth, 1);
    }

    private BigDecimal optionalLitres(String key, String label) {
        String raw = draft.getString(key, "");
        // Blank input or an all-zero value such as "0" or "00.000" counts as zero without further
        // checks; anything else, for example "0.5", must pass the positive check.
        if (raw.isEmpty() || raw.matches("0+(\\.0+)?")) return BigDecimal.ZERO;
        return positive(key, label, 100000, 2);
    }

    private BigDecimal root() {
        return repot() ? optionalLitres("root", "根团体积") : BigDecimal.ZERO;
    }

    private BigDecimal volume() {
        // Subtracts the kept root ball per pot, then multiplies by the pot count; a 10 L pot with
        // a 2 L root ball and 3 pots gives 24 L.
        BigDecimal perPot = potLitres().subtract(root());
        if (perPot.signum() < 0) {
            throw new IllegalArgumentException("每盆根团体积超过了花盆的填土空间，请核对");
        }
        return perPot.multiply(BigDecimal.valueOf(count()));
    }

    private BigDecimal stock() {
        return optionalLitres("stock", "余土");
    }

    private BigDecimal need() {
        // Clamps at zero so surplus soil never turns into a negative purchase; 24 L needed with 30
        // L on hand gives 0.
        return volume().subtract(stock()).max(BigDecimal.ZERO);
    }

    private void metric(String left, String right, int color) {
        LinearLayout panel = row();
        panel.setBackground(bg(color, 16));
        pad(panel, 16, 16, 16, 16);
        weight(panel, text(left, 15, INK));
        panel.addView(heading(right, 24));
        body.addView(panel);
        gap(body, 12);
    }

    private void prices() {
        pageTitle("用土与袋装规格", purpose() + "   2 / 3");
        // The litre figure is recomputed from the draft on each draw, so the form values must
        // already be valid when this page opens.
        metric("还需采购", GardenMath.fmt(need()) + " L", PALE);
        LinearLayout summary = column();
        pad(summary, 14, 12, 14, 14);
        summary.setBackground(bg(0xffeff2e9, 14));
        String flowerLine = flower() == null ? purpose() : flower().name + " · " + purpose();
        summary.addView(text(flowerLine + "  ·  " + count() + " 盆", 14, INK));
        gap(summary, 6);
        String potVolume = GardenMath.fmt(potLitres()) + " L";
        String detail = root().signum() > 0 ? "(" + potVolume + " − " + GardenMath.fmt(root()) + " L 根团)"
                : potVolume;
        summary.addView(text(detail + " × " + count() + " 盆 ≈ " + GardenMath.fmt(volume()) + " L 用土",
                15, GREEN));
        gap(summary, 4);
        summary.addView(text("扣除已有余土 " + GardenMath.fmt(stock()) + " L", 13, MUTED));
        body.addView(summary);
        gap(body, 18);
        // Bag sizes and prices are asked for only when something is left to buy.
        if (need().signum() > 0) {
            body.addView(text("可直接保存用土量。填一袋的容量可算袋数，再填价格可算预算。", 14, MUTED));
            gap(body, 12);
            body.addView(heading("包装 A", 18));
            LinearLayout purchaseA = row();
            numeric(purchaseA, "sizeA", "整袋容量 L");
            numeric(purchaseA, "costA", "每袋价格 元");
            body.addView(purchaseA);
            body.addView(heading("包装 B（可选）", 18));
            LinearLayout purchaseB = row();
            numeric(purchaseB, "sizeB", "整袋容量 L");
            numeric(purchaseB, "costB", "每袋价格 元");
            body.addView(purchaseB);
        }
        body.addView(button("查看采购方案  →", GREEN, WHITE, () -> {
            collect();
            try {
                purchase();
                go(RESULT);
            } catch (IllegalArgumentException exception) {
                error(exception);
            }
        }));
    }

    /**
     * True when soil is needed but the user entered no bag size, no prices and no size B, so only
     * the litre amount can be reported.
     */
    private boolean litresOnly() {
        return need().signum() > 0 && noPrices() && draft.getString("sizeA", "").isEmpty();
    }

    /**
     * True only when both prices and the B size are blank; the A size alone can still be given to
     * get a bag count.
     */
    private boolean noPrices() {
        return draft.getString("costA", "").isEmpty() && draft.getString("costB", "").isEmpty()
                && draft.getString("sizeB", "").isEmpty();
    }

    private GardenMath.Purchase purchase() {
        BigDecimal required = need();
        // Returns an empty plan when nothing is needed or only litres are wanted, so no bag fields
        // are validated in those cases.
        if (required.signum() == 0 || litresOnly()) {
            return new GardenMath.Purchase(0, 0, 1, 1, 0, 0);
        }
        int sizeA = positive("sizeA", "A 容量", 10000, 0).intValue();
        // Prices become whole cents, so 18.5 becomes 1850. When only the A size was given, the
        // price is taken as 0, so the plan just counts bags.
        int costA = noPrices() ? 0 : positive("costA", "A 单价", 100000, 2).movePointRight(2).intValueExact();
        // Entering either the B size or the B price brings in option B, and then both B values
        // must be valid.
        boolean hasB = !draft.getString("sizeB", "").isEmpty() || !draft.getString("costB", "").isEmpty();
        if (!hasB) {
            if (required.compareTo(BigDecimal.valueOf(100000)) > 0) {
                throw new IllegalArgumentException("单次采购上限为 100,000 L，请分批测算");
            }
            // Rounds the bag count up; needing 48 L from 20 L bags gives 3 bags. The 100,000 L cap
            // is checked only on this single-offer path.
            int bags = required.divide(BigDecimal.valueOf(sizeA), 0, RoundingMode.CEILING).intValueExact();
            return new GardenMath.Purchase(bags, 0, sizeA, 1, costA, 0);
        }
        int sizeB = positive("sizeB", "B 容量", 10000, 0).intValue();
        int costB = positive("costB", "B 单价", 100000, 2).movePointRight(2).intValueExact();
        return GardenMath.cheapest(required, sizeA, costA, sizeB, costB);
    }

    private void result() {
        pageTitle("花盆用土方案", purpose() + "   3 / 3");
        GardenMath.Purchase plan = purchase();
        LinearLayout resultHeader = row();
        if (flower() != null) addFlowerArt(resultHeader, flower(), 66);
        String name = draft.getString("name", "").trim();
        weight(resultHeader, heading(name.isEmpty() ? defaultName() : name, 22));
        body.addView(resultHeader);
        gap(body, 12);
        if (flower() != null) detail("花卉", flower().name);
        // Shows only litres when no prices were entered, including the case where only the A size
        // was given, and the cost panel otherwise.
        boolean quantityOnly = litresOnly() || (need().signum() > 0 && noPrices());
        if (quantityOnly) metric("还需采购", GardenMath.fmt(need()) + " L", PALE);
        else metric("预计购土费用", "¥" + amount(plan), BLUSH);
        if (need().signum() == 0) body.addView(text("已有余土足够，本次无需购买。", 16, INK));
        else {
            if (plan.a > 0) bag("A", plan.a);
            if (plan.b > 0) bag("B", plan.b);
        }
        gap(body, 16);
        rule(body);
        gap(body, 16);
        detail("花盆总用土", GardenMath.fmt(volume()) + " L");
        detail("已有余土", GardenMath.fmt(stock()) + " L");
        if (!litresOnly()) detail("本次购买", plan.litres + " L");
        if (!litresOnly()) {
            // Soil left over after filling is stock plus litres bought minus total use; 5 L stock,
            // 60 L bought and 48 L used leaves 17 L.
            detail("装土后余土", GardenMath.fmt(stock().add(BigDecimal.valueOf(plan.litres)).subtract(volume())) + " L");
        }
        // The price comparison appears only when bags are being bought and a B size was entered;
        // each bar is scaled against the more expensive single-offer total.
        if (plan.a + plan.b > 0 && !draft.getString("sizeB", "").isEmpty()) {
            gap(body, 8);
            body.addView(heading("同样用量，整袋比价", 17));
            gap(body, 10);
            long onlyA = singleCost("A");
            long onlyB = singleCost("B");
            long highest = Math.max(onlyA, onlyB);
            comparison("只买 A", onlyA, highest);
            comparison("只买 B", onlyB, highest);
            if (plan.a > 0 && plan.b > 0) comparison("混合购买", plan.cents, highest);
        }
        gap(body, 16);
        body.addView(button("保存到我的方案", GREEN, WHITE, () -> persist(plan)));
        gap(body, 8);
        body.addView(button("调整花盆尺寸", PALE, GREEN, () -> go(FORM)));
        // Deletion is offered only for a plan that has been saved; `writeRecords(null)` drops the
        // record whose id matches the draft and adds nothing in its place.
        if (draft.containsKey("id")) body.addView(button("删除此方案", PAPER, MUTED,
                () -> new AlertDialog.Builder(app).setMessage("删除这份用土方案？")
                        .setNegativeButton("取消", null).setPositiveButton("删除", (ignored, which) -> {
                            writeRecords(null);
                            home();
                        }).show()));
    }

    private long singleCost(String bag) {
        // Costs buying only one offer for the whole need; for 48 L with 30 L bags at 25, that is 2
        // bags × 2500 cents = 5000 cents.
        BigDecimal size = new BigDecimal(draft.getString("size" + bag));
        long bags = need().divide(size, 0, RoundingMode.CEILING).longValueExact();
        long price = new BigDecimal(draft.getString("cost" + bag)).movePointRight(2).longValueExact();
        return bags * price;
    }

    private void comparison(String label, long cents, long highest) {
        LinearLayout item = row();
        item.addView(text(label, 13, MUTED), dp(68), LinearLayout.LayoutParams.WRAP_CONTENT);
        ProgressBar bar = new ProgressBar(app, null, android.R.attr.progressBarStyleHorizontal);
        bar.setProgressTintList(ColorStateList.valueOf(GREEN));
        bar.setMax(1000);
        // Progress is in thousandths of the highest total; 3600 cents against 5000 gives 720.
        bar.setProgress((int) (1000L * cents / highest));
        item.addView(bar, new LinearLayout.LayoutParams(0, dp(8), 1));
        TextView money = text("¥" + BigDecimal.valueOf(cents, 2).toPlainString(), 14, INK);
        pad(money, 10, 0, 0, 0);
        item.addView(money);
        body.addView(item);
        gap(body, 6);
    }

    private String amount(GardenMath.Purchase plan) {
        // Turns cents into a yuan string with two decimals; 5400 becomes "54.00".
        return BigDecimal.valueOf(plan.cents, 2).toPlainString();
    }

    private void bag(String key, int quantity) {
        // Shows the bag size exactly as typed in the draft next to the bag count.
        detail("包装 " + key + " · " + draft.getString("size" + key) + " L / 袋", quantity + " 袋");
    }

    private void detail(String name, String value) {
        LinearLayout line = row();
        weight(line, text(name, 15, MUTED));
        line.addView(text(value, 16, INK));
        body.addView(line);
        gap(body, 10);
    }

    private void persist(GardenMath.Purchase plan) {
        // Fills in a default name, and creates an id only on first save. Later saves of an opened
        // plan reuse the id, so they replace the stored entry instead of adding a duplicate.
        if (draft.getString("name", "").trim().isEmpty()) draft.putString("name", defaultName());
        if (!draft.containsKey("id")) draft.putString("id", UUID.randomUUID().toString());
        String purchaseSummary;
        // The summary shows "enough soil on hand" when nothing is needed, the litres to buy, the
        // cost when any price was entered, or otherwise the number of A bags.
        if (need().signum() == 0) purchaseSummary = "余土够用";
        else if (litresOnly()) purchaseSummary = "待购 " + GardenMath.fmt(need()) + " L";
        else if (!noPrices()) purchaseSummary = "¥" + amount(plan);
        else purchaseSummary = plan.a + " 袋";
        draft.putString("summary", GardenMath.fmt(volume()) + " L 用土" + "   ·   " + purchaseSummary);
        JSONObject record = new JSONObject();
        try {
            // Every draft entry, including the generated summary, is written as a string value,
            // which is the form `recordRow` reads back.
            for (String key : draft.keySet()) record.put(key, draft.getString(key));
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
        writeRecords(record);
        Toast.makeText(app, "用土方案已保存", Toast.LENGTH_SHORT).show();
        home();
    }

    private void writeRecords(JSONObject selected) {
        // Puts the new or updated record first, then keeps every earlier record except the one
        // with the draft's id. Saving therefore moves a plan to the top, and passing null deletes
        // it.
        JSONArray updated = new JSONArray();
        JSONArray previous = records();
        if (selected != null) updated.put(selected);
        for (int index = 0; index < previous.length(); index++) {
            JSONObject record = previous.optJSONObject(index);
            if (record == null || draft.getString("id").equals(record.optString("id"))) continue;
            updated.put(record);
        }
        // `apply` writes the preferences asynchronously, while the in-memory preferences already
        // hold the new list when the dashboard re-reads it.
        store.edit().putString("gardenPlans", updated.toString()).apply();
    }

    private void error(IllegalArgumentException exception) {
        // Shows the validation message raised by the input checks and returns to the same page on
        // dismissal.
        new AlertDialog.Builder(app).setMessage(exception.getMessage()).setPositiveButton("继续填写", null).show();
    }
}
