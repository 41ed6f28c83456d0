/*
 * Drives ToolsActivity under Robolectric from the intent the garden home starts, then switches
 * tabs by their labels. It covers the hub, scientific evaluation in degree and radian mode, unit
 * conversion and swapping, date pickers and day arithmetic, and the loan summary and monthly
 * schedule. It also covers copying results and drafts kept across recreation. One view, "工具计算结果",
 * shows the expression with "= value" and the mode, or an error after "请检查：", or a placeholder
 * once inputs change.
 */
package com.ixrimex.gglm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /** The toolbox as the garden home's "计算工具箱" starts it, after consent. */
    private static ActivityController<ToolsActivity> toolbox(String tab) {
        CalculatorActivity home = Ui.consented();
        Ui.click(home, "计算工具箱");
        // Building from the intent the home actually started keeps whatever it carries. Returning
        // the controller lets a test recreate the activity.
        ActivityController<ToolsActivity> controller =
                Robolectric.buildActivity(ToolsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        Ui.click(controller.get(), tab);
        return controller;
    }

    private static String result(ToolsActivity tools) {
        return Ui.view(tools, "工具计算结果", TextView.class).getText().toString();
    }

    /**
     * Idling after setSelection lets queued callbacks, such as the spinner's selection listener,
     * run before the next step.
     */
    private static void choose(ToolsActivity tools, String spinner, int position) {
        Ui.view(tools, spinner, Spinner.class).setSelection(position);
        Ui.idle();
    }

    private static void pickDate(ToolsActivity tools, String field, int year, int month, int day) {
        Ui.click(tools, field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is given 1-based here and converted to the picker's 0-based month. Clicking the
        // positive button commits the date to the field.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    @Test public void opensOnlyAfterConsentWithHubAndTabs() {
        // Started directly, without consent, the toolbox finishes at once.
        assertTrue(Robolectric.buildActivity(ToolsActivity.class).setup().get().isFinishing());
        ToolsActivity tools = toolbox("全部").get();
        for (String part : new String[]{"实用计算", "01   科学计算   →", "04   贷款测算   →", "科学\n换算\n日期\n贷款"})
            assertTrue(part, Ui.screen(tools).contains(part));
        Ui.click(tools, "‹ 计算器");
        assertTrue(tools.isFinishing());
    }

    @Test public void scientificEvaluatesInDegreesOrRadiansAndShowsErrors() {
        ToolsActivity tools = toolbox("科学").get();
        Ui.press(tools, "sin(", "3", "0", ")", "+", "sqrt(", "9", ")", "计算科学算式");
        assertEquals("sin(30)+sqrt(9)\n= 3.5\n角度 DEG", result(tools));
        choose(tools, "角度模式", 1);
        Ui.click(tools, "计算科学算式");
        // Switching to radians changes the result: sin(30 rad) + 3 ≈ 2.01196837591.
        assertEquals("sin(30)+sqrt(9)\n= 2.01196837591\n弧度 RAD", result(tools));
        Ui.type(tools, "科学算式", "sqrt(-1)");
        Ui.click(tools, "计算科学算式");
        assertEquals("请检查：平方根的输入不能为负数", result(tools));
    }

    @Test public void conversionConvertsSwapsAndRefusesNegatives() {
        ToolsActivity tools = toolbox("换算").get();
        choose(tools, "原单位", 7);
        Ui.type(tools, "待换算数值", "1");
        Ui.click(tools, "开始换算");
        assertEquals("1 英里\n= 1.609344 千米", result(tools));
        Ui.click(tools, "⇄ 交换单位");
        // Swapping units drops the old result back to the placeholder until the next conversion.
        assertEquals("填写参数后开始计算", result(tools));
        Ui.click(tools, "开始换算");
        assertEquals("1 千米\n= 0.62137119223733 英里", result(tools));
        Ui.type(tools, "待换算数值", "-5");
        Ui.click(tools, "开始换算");
        assertEquals("请检查：该类换算请输入非负数", result(tools));
        // Category 4 accepts negatives, and −40 is the same in both scales shown.
        choose(tools, "换算类别", 4);
        Ui.type(tools, "待换算数值", "-40");
        Ui.click(tools, "开始换算");
        assertEquals("-40 摄氏度\n= -40 华氏度", result(tools));
    }

    @Test public void datesCountDaysAndAddThem() {
        ToolsActivity tools = toolbox("日期").get();
        pickDate(tools, "开始日期", 2024, 2, 1);
        pickDate(tools, "结束日期", 2024, 3, 1);
        Ui.click(tools, "计算相差天数");
        // The result states that the start day is not counted, so February 2024 gives 29.
        assertEquals("日期相差 29 天\n结束日期晚于开始日期\n不额外包含起始日", result(tools));
        pickDate(tools, "推算起始日期", 2024, 2, 1);
        Ui.type(tools, "推算天数", "29");
        Ui.click(tools, "推算日期");
        assertEquals("2024-03-01\n星期五", result(tools));
        Ui.type(tools, "推算天数", "2000000");
        Ui.click(tools, "推算日期");
        assertEquals("请检查：推算范围不超过正负 100 万天", result(tools));
    }

    @Test public void loansSummariseScheduleAndDropOnEdit() {
        ToolsActivity tools = toolbox("贷款").get();
        Ui.type(tools, "贷款金额（元）", "120000");
        Ui.type(tools, "固定年利率（%）", "6");
        Ui.type(tools, "贷款期限（月）", "12");
        Ui.click(tools, "测算还款计划");
        // 120000 at 6% over 12 months in equal payments is 10327.97 a month with 3935.66 of
        // interest.
        assertEquals("等额本息 · 12 期\n首月还款  ¥10327.97\n末月还款  ¥10327.97\n利息合计  ¥3935.66\n还款合计  ¥123935.66", result(tools));
        // Changing the repayment method clears the previous result.
        choose(tools, "还款方式", 1);
        assertEquals("填写参数后开始计算", result(tools));
        Ui.click(tools, "测算还款计划");
        // Equal principal repays 10000 each month. Interest starts at 600 on 120000 and falls to
        // 50 on the last 10000.
        assertEquals("等额本金 · 12 期\n首月还款  ¥10600.00\n末月还款  ¥10050.00\n利息合计  ¥3900.00\n还款合计  ¥123900.00", result(tools));
        Ui.click(tools, "查看逐月还款明细");
        String schedule = Ui.screen(tools);
        assertTrue(schedule.contains("逐月还款明细"));
        assertTrue(schedule.contains("第 12 期   还款 ¥10050.00\n本金 10000.00  /  利息 50.00\n剩余本金 0.00"));
        // Each schedule row contains "期   还款" once, so splitting on it counts 12 rows.
        assertEquals(12, schedule.split("期   还款").length - 1);
        Ui.click(tools, "关闭");
        // Editing the term after calculating discards the schedule, so asking for it again only
        // shows a toast.
        Ui.type(tools, "贷款期限（月）", "24");
        Ui.click(tools, "查看逐月还款明细");
        assertEquals("请先测算还款计划", ShadowToast.getTextOfLatestToast());
    }

    @Test public void copyRefusesPlaceholderAndErrorsAndDraftsSurviveRecreation() {
        ActivityController<ToolsActivity> controller = toolbox("科学");
        ToolsActivity tools = controller.get();
        // Copy refuses the placeholder and an error result. A finished result is copied whole,
        // including the mode line.
        Ui.click(tools, "复制结果");
        assertEquals("请先完成计算", ShadowToast.getTextOfLatestToast());
        Ui.type(tools, "科学算式", "2^10");
        Ui.click(tools, "计算科学算式");
        Ui.click(tools, "复制结果");
        assertEquals("结果已复制", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) tools.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("2^10\n= 1024\n角度 DEG", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Ui.type(tools, "科学算式", "1/0");
        Ui.click(tools, "计算科学算式");
        Ui.click(tools, "复制结果");
        assertEquals("请先完成计算", ShadowToast.getTextOfLatestToast());

        Ui.click(tools, "换算");
        choose(tools, "换算类别", 4);
        Ui.type(tools, "待换算数值", "12");
        // Recreation keeps the open tab, the typed value, the spinner choice and the scientific
        // draft "1/0". The earlier "= 1024" result does not return.
        controller.recreate();
        tools = controller.get();
        assertNotNull(Ui.find(tools, "单位换算"));
        assertEquals("12", Ui.view(tools, "待换算数值", EditText.class).getText().toString());
        assertEquals(4, Ui.view(tools, "换算类别", Spinner.class).getSelectedItemPosition());
        Ui.click(tools, "科学");
        assertEquals("1/0", Ui.view(tools, "科学算式", EditText.class).getText().toString());
        assertFalse(Ui.screen(tools).contains("= 1024"));
    }
}
