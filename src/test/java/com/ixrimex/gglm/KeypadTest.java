/*
 * Exercises the plain calculator keypad and settings of CalculatorActivity under Robolectric. It
 * covers legal pages reached from consent, home and keypad, and settings that clear data or
 * withdraw consent. It tests key entry with live results, errors and the 160-character cap, plus
 * hardware keys, long-press copy and history. It also checks that state persists across pause,
 * recreation and relaunch. Views are located by content description, "当前算式" for the expression and
 * "计算结果，长按复制" for the result.
 */
package com.ixrimex.gglm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeypadTest {
    /**
     * Returns an activity already past consent and switched to the keypad page.
     */
    private static CalculatorActivity keypad() {
        CalculatorActivity activity = Ui.consented();
        Ui.click(activity, "普通计算器");
        return activity;
    }

    private static String shown(CalculatorActivity activity, String description) {
        return Ui.view(activity, description, TextView.class).getText().toString();
    }

    /**
     * Takes the LegalActivity that from started, checks that it shows part, and checks that its 返回
     * button finishes it.
     */
    private static void assertDocument(CalculatorActivity from, String part) {
        LegalActivity legal = Ui.next(from, LegalActivity.class);
        assertTrue(Ui.screen(legal).contains(part));
        Ui.click(legal, "返回");
        assertTrue(legal.isFinishing());
    }

    @Test public void legalPagesOpenFromConsentHomeAndKeypad() {
        CalculatorActivity activity = Ui.launch().get();
        // The consent message links its documents through ClickableSpans. The loop fires only the
        // span covering exactly 《用户协议》, as a tap on that link would.
        TextView message = Ui.containing(activity, "《用户协议》");
        Spanned text = (Spanned) message.getText();
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class))
            if (text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString().equals("《用户协议》")) link.onClick(message);
        assertDocument(activity, "不提供借款或任何金融服务");
        Ui.click(activity, "同意并继续");
        Ui.click(activity, "隐私政策");
        assertDocument(activity, "只保存在应用的本机存储中");
        Ui.click(activity, "普通计算器");
        Ui.click(activity, "用户协议");
        assertDocument(activity, "开发者：示例工作室");
    }

    @Test public void settingsClearDataAndWithdrawConsent() {
        CalculatorActivity activity = Ui.consented();
        Ui.click(activity, "看示例  ↗");
        Ui.click(activity, "计算需要多少土  →");
        Ui.click(activity, "查看采购方案  →");
        Ui.click(activity, "保存到我的方案");
        assertNotNull(Ui.find(activity, "阳台月季"));
        Ui.click(activity, "普通计算器");
        // Producing one history entry makes it observable that clearing data empties history.
        Ui.press(activity, "2", "+", "2", "=");
        Ui.click(activity, "使用说明与设置");
        Ui.item("计算规则与版本");
        assertTrue(Ui.screen(activity).contains("掘金花园 0.5.47"));
        Ui.click(activity, "关闭");
        Ui.click(activity, "使用说明与设置");
        Ui.item("清除计算器数据");
        Ui.click(activity, "确认");
        assertEquals("0", shown(activity, "当前算式"));
        Ui.click(activity, "历史");
        assertTrue(Ui.screen(activity).contains("还没有记录"));
        Ui.click(activity, "知道了");
        Ui.click(activity, "‹  花园首页");
        // The plan saved at the start is gone from home as well, so clearing calculator data
        // removes saved plans as well as keypad state.
        assertNotNull(Ui.find(activity, "还没有用土方案"));

        Ui.click(activity, "设置");
        Ui.item("撤回隐私同意并退出");
        Ui.click(activity, "确认");
        assertTrue(activity.isFinishing());
        ShadowDialog.reset();
        CalculatorActivity next = Ui.launch().get();
        // After consent is withdrawn, a fresh launch shows the consent prompt again.
        assertTrue(Ui.screen(next).contains("隐私保护提示"));
    }

    @Test public void keysBuildEvaluateAndReportErrors() {
        CalculatorActivity activity = keypad();
        Ui.press(activity, "1", "2", "×", "(", "3", "+", "4", ")", "−", "5", "÷", "2");
        assertEquals("12×(3+4)−5÷2", shown(activity, "当前算式"));
        // The result updates before "=" is pressed: 12 × 7 − 5 ÷ 2 = 84 − 2.5 = 81.5.
        assertEquals("81.5", shown(activity, "计算结果，长按复制"));
        Ui.press(activity, "=");
        assertEquals("已保存至历史  ·  长按结果复制", Ui.containing(activity, "已保存").getText().toString());
        Ui.press(activity, "+", "1");
        // After "=", an operator key continues from the result value instead of starting over.
        assertEquals("81.5+1", shown(activity, "当前算式"));
        Ui.press(activity, "AC", "1", "÷", "0", "=");
        assertTrue(Ui.screen(activity).contains("不能除以零"));
        // An error message replaces the result, which then reads "—".
        assertEquals("—", shown(activity, "计算结果，长按复制"));
        Ui.press(activity, "AC", "−", "(", "1", ")", "+", "(", "2", ")", "±");
        // ± wraps the whole expression in −( ) and keeps the inner leading minus. Pressing ± again
        // unwraps it, ⌫ removes the 3, and a digit typed after ")" gets an implied ×, giving
        // 5+(2)×3.
        assertEquals("−(−(1)+(2))", shown(activity, "当前算式"));
        Ui.press(activity, "AC", "5", "+", "3", "±");
        assertEquals("−(5+3)", shown(activity, "当前算式"));
        Ui.press(activity, "±", "⌫", "(", "2", ")", "3");
        assertEquals("5+(2)×3", shown(activity, "当前算式"));
        Ui.press(activity, "AC");
        // Eighty presses of "00" fill exactly 160 characters. The extra "1" is dropped and a toast
        // explains the cap.
        for (int i = 0; i < 80; i++) Ui.press(activity, "00");
        Ui.press(activity, "1");
        assertEquals(160, shown(activity, "当前算式").length());
        assertEquals("算式最多 160 个字符", ShadowToast.getTextOfLatestToast());
    }

    @Test public void hardwareKeysActLikeTheKeypad() {
        CalculatorActivity activity = keypad();
        int[] codes = {KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_MINUS,
                KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_SLASH, KeyEvent.KEYCODE_4};
        // onKeyUp reports true for each mapped key. STAR, MINUS and SLASH become ×, − and ÷, and
        // DEL erases the 9.
        for (int code : codes) assertTrue(activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code)));
        assertEquals("7×6−2÷4", shown(activity, "当前算式"));
        // Shift with EQUALS is read as "+", while ENTER later evaluates 7×6−2÷4+1 = 42.5 and saves
        // it to history.
        activity.onKeyUp(KeyEvent.KEYCODE_EQUALS, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_EQUALS, 0, KeyEvent.META_SHIFT_ON));
        activity.onKeyUp(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
        assertEquals("7×6−2÷4+1", shown(activity, "当前算式"));
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("42.5", shown(activity, "计算结果，长按复制"));
        assertTrue(Ui.screen(activity).contains("已保存至历史"));
    }

    @Test public void longPressCopiesOnlyAFinishedResult() {
        CalculatorActivity activity = keypad();
        // Long press copies only a finished result. An empty expression and a trailing operator
        // each get a toast, and 1+2 puts "3" on the clipboard.
        Ui.find(activity, "计算结果，长按复制").performLongClick();
        assertEquals("请先输入算式", ShadowToast.getTextOfLatestToast());
        Ui.press(activity, "1", "+");
        Ui.find(activity, "计算结果，长按复制").performLongClick();
        assertEquals("请先完成计算", ShadowToast.getTextOfLatestToast());
        Ui.press(activity, "2");
        Ui.find(activity, "计算结果，长按复制").performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void historyListsNewestFirstRecallsAndClears() {
        CalculatorActivity activity = keypad();
        // Fifty-one entries of "1=" plus two more are saved. History keeps 50 with the newest,
        // 3×3, first.
        for (int i = 0; i < 51; i++) Ui.press(activity, "1", "=");
        Ui.press(activity, "AC", "1", "+", "2", "=", "3", "×", "3", "=", "历史");
        android.widget.ListAdapter entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        assertEquals(50, entries.getCount());
        assertEquals("3×3\n= 9", entries.getItem(0).toString());
        // Choosing a history row restores both its expression and its result.
        Ui.item("1+2");
        assertEquals("1+2", shown(activity, "当前算式"));
        assertEquals("3", shown(activity, "计算结果，长按复制"));
        Ui.press(activity, "历史");
        Ui.click(activity, "清空记录");
        Ui.click(activity, "清空");
        Ui.press(activity, "历史");
        assertTrue(Ui.screen(activity).contains("还没有记录"));
    }

    @Test public void expressionSurvivesPauseAndRecreationAndBackGoesHome() {
        ActivityController<CalculatorActivity> controller = Ui.launch();
        Ui.click(controller.get(), "同意并继续");
        Ui.click(controller.get(), "普通计算器");
        Ui.press(controller.get(), "8", "×", "9");
        // Pause, resume and recreation keep the expression and its live result.
        controller.pause().resume();
        controller.recreate();
        assertEquals("8×9", shown(controller.get(), "当前算式"));
        assertEquals("72", shown(controller.get(), "计算结果，长按复制"));
        // Back on the keypad returns to the garden home instead of finishing the activity.
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
        assertNotNull(Ui.find(controller.get(), "新盆装土  →"));
        controller.pause().stop().destroy();
        // After destruction, a new launch needs no consent click, and the keypad still holds 8×9,
        // so the expression is stored beyond the activity.
        CalculatorActivity next = Ui.launch().get();
        Ui.click(next, "普通计算器");
        assertEquals("8×9", shown(next, "当前算式"));
    }
}
