/*
 * Drives the garden pages of CalculatorActivity under Robolectric, entirely through visible text.
 * It covers the empty home and its links, and the sample new-pot plan through the volume and
 * purchase pages. It also covers repotting with a kept root ball and leftover soil, input refusal,
 * the flower picker's search, and saving, reopening, replacing and deleting plans. Ui.consented
 * supplies an activity already past the consent dialog. Each step clicks or types into a view
 * found by its label, then checks the whole screen text.
 */
package com.ixrimex.gglm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GardenTest {
    /**
     * Reads the screen text once and puts the full screen into any failure message, so a missing
     * part is easy to locate.
     */
    private static void assertShows(CalculatorActivity activity, String... parts) {
        String screen = Ui.screen(activity);
        for (String part : parts) assertTrue(part + " in " + screen, screen.contains(part));
    }

    /**
     * Loads the built-in example and confirms its 72 L need, then opens the purchase page where
     * later steps start.
     */
    private static void sampleResult(CalculatorActivity activity) {
        Ui.click(activity, "看示例  ↗");
        Ui.click(activity, "计算需要多少土  →");
        assertShows(activity, "还需采购\n72 L");
        Ui.click(activity, "查看采购方案  →");
    }

    /**
     * Counts flowers whose names can be found on screen, which measures how far the picker's
     * search has filtered the list.
     */
    private static int flowersShown(CalculatorActivity activity) {
        int shown = 0;
        for (GardenFlowers flower : GardenFlowers.ALL) if (Ui.find(activity, flower.name) != null) shown++;
        return shown;
    }

    @Test public void homeListsNothingYetAndLinksOut() {
        CalculatorActivity activity = Ui.consented();
        assertNotNull(Ui.find(activity, "还没有用土方案"));
        Ui.click(activity, "计算工具箱");
        Ui.next(activity, ToolsActivity.class);
        Ui.click(activity, "用户协议");
        assertTrue(Ui.screen(Ui.next(activity, LegalActivity.class)).contains("用户协议"));
        Ui.click(activity, "普通计算器");
        assertNotNull(Ui.find(activity, "当前算式"));
    }

    @Test public void sampleRepottingAndBadInputGoThroughThePages() {
        CalculatorActivity activity = Ui.consented();
        sampleResult(activity);
        // One 20 L bag plus two 30 L bags gives 80 L for the 72 L need, leaving 8 L. At ¥68 this
        // mix undercuts buying only A (¥72) or only B (¥75).
        assertShows(activity, "预计购土费用\n¥68.00", "包装 A · 20 L / 袋\n1 袋", "包装 B · 30 L / 袋\n2 袋",
                "本次购买\n80 L", "装土后余土\n8 L", "只买 A\n¥72.00", "只买 B\n¥75.00", "混合购买\n¥68.00");

        // Three backs leave the purchase, volume and form pages in turn to reach home.
        Ui.click(activity, "‹  返回");
        Ui.click(activity, "‹  返回");
        Ui.click(activity, "‹  返回");
        Ui.click(activity, "旧盆换盆  →");
        Ui.click(activity, "直筒圆盆");
        Ui.type(activity, "内径 cm", "20");
        Ui.type(activity, "填土深度 cm", "20");
        Ui.type(activity, "相同花盆数", "2");
        Ui.type(activity, "每盆保留根团体积 L", "2");
        Ui.type(activity, "已有可用余土 L", "20");
        Ui.click(activity, "计算需要多少土  →");
        // A 20 cm round pot 20 cm deep holds 2000π cm³ ≈ 6.28 L. Minus the 2 L root ball and times
        // 2 pots that gives about 8.57 L. The 20 L of leftover soil covers this, so no pack rows
        // appear.
        assertShows(activity, "(6.28 L − 2 L 根团) × 2 盆 ≈ 8.57 L 用土");
        assertNull(Ui.find(activity, "包装 A"));
        Ui.click(activity, "查看采购方案  →");
        assertShows(activity, "已有余土足够，本次无需购买。", "旧盆换盆");

        Ui.click(activity, "调整花盆尺寸");
        Ui.click(activity, "收底圆盆");
        Ui.type(activity, "土面内径 cm", "20");
        Ui.type(activity, "盆底内径 cm", "30");
        Ui.click(activity, "计算需要多少土  →");
        // A tapered pot whose bottom is wider than its top is refused with a message. 继续填写 then
        // returns to the form.
        assertShows(activity, "收底圆盆的盆底内径应小于或等于土面内径");
        Ui.click(activity, "继续填写");
        assertNotNull(Ui.find(activity, "盆底内径 cm"));
    }

    @Test public void flowerPickerSearchesSelectsAndClears() {
        CalculatorActivity activity = Ui.consented();
        Ui.click(activity, "新盆装土  →");
        Ui.click(activity, "选择花卉");
        assertEquals(30, flowersShown(activity));
        Ui.type(activity, "搜索花名", "玫瑰");
        // Only the two flower names that contain 玫瑰 remain visible.
        assertEquals(2, flowersShown(activity));
        Ui.click(activity, "沙漠玫瑰");
        assertNotNull(Ui.find(activity, "沙漠玫瑰"));
        assertNull(Ui.find(activity, "搜索花名"));
        Ui.click(activity, "选择花卉");
        Ui.click(activity, "暂不选花");
        assertNotNull(Ui.find(activity, "选择花名（可选）"));
    }

    @Test public void plansAreSavedOpenedReplacedAndDeleted() {
        CalculatorActivity activity = Ui.consented();
        sampleResult(activity);
        Ui.click(activity, "保存到我的方案");
        assertShows(activity, "阳台月季\n月季 · 72 L 用土   ·   ¥68.00");
        assertNull(Ui.find(activity, "还没有用土方案"));

        Ui.click(activity, "阳台月季");
        assertShows(activity, "预计购土费用\n¥68.00");
        Ui.click(activity, "调整花盆尺寸");
        Ui.type(activity, "相同花盆数", "5");
        Ui.click(activity, "计算需要多少土  →");
        Ui.click(activity, "查看采购方案  →");
        // Back from the purchase page returns to the volume page rather than home.
        activity.onBackPressed();
        assertNotNull(Ui.find(activity, "用土与袋装规格"));
        Ui.click(activity, "查看采购方案  →");
        Ui.click(activity, "保存到我的方案");
        String home = Ui.screen(activity);
        // Saving after the change to 5 pots replaces the plan stored under the same name. Home
        // shows 90 L, and the name appears only once.
        assertTrue(home, home.contains("月季 · 90 L 用土"));
        assertEquals(home.indexOf("阳台月季"), home.lastIndexOf("阳台月季"));

        Ui.click(activity, "阳台月季");
        Ui.click(activity, "删除此方案");
        Ui.click(activity, "删除");
        assertNotNull(Ui.find(activity, "还没有用土方案"));
        // Back on the home page with no dialog open finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(Ui.screen(activity).contains("阳台月季"));
    }
}
