package com.ixrimex.gglm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Finds and clicks views by their text or content description, in open dialogs first, then the activity. */
final class Ui {
    private Ui() { }

    static ActivityController<CalculatorActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(CalculatorActivity.class, intent).setup();
    }

    /** A first start with consent given through the dialog, as a user gives it. */
    static CalculatorActivity consented() {
        CalculatorActivity activity = launch().get();
        click(activity, "同意并继续");
        return activity;
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    private static View search(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = search(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private static View first(Activity activity, Predicate<View> match) {
        for (View root : roots(activity)) { View found = search(root, match); if (found != null) return found; }
        return null;
    }

    private static Predicate<View> named(String text) {
        return view -> view instanceof TextView && text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(view.getContentDescription()));
    }

    /** The first view whose text or content description is the given text. */
    static View find(Activity activity, String text) { return first(activity, named(text)); }

    /** The first view of that type whose text or content description is the given text. */
    static <T extends View> T view(Activity activity, String text, Class<T> type) {
        View view = first(activity, named(text).and(type::isInstance));
        assertNotNull("no " + type.getSimpleName() + " " + text, view);
        return type.cast(view);
    }

    /** The first text view whose text holds the given part. */
    static TextView containing(Activity activity, String part) {
        return (TextView) first(activity, view -> view instanceof TextView && ((TextView) view).getText().toString().contains(part));
    }

    /** Clicks the first clickable view that has, or holds a view with, that text or content description. */
    static void click(Activity activity, String text) {
        View view = first(activity, clickable -> clickable.hasOnClickListeners() && search(clickable, named(text)) != null);
        assertNotNull("no button " + text, view);
        view.performClick();
        idle();
    }

    /** Clicks each key in turn. */
    static void press(Activity activity, String... keys) { for (String key : keys) click(activity, key); }

    static void type(Activity activity, String description, String value) {
        view(activity, description, EditText.class).setText(value);
    }

    /** Clicks the entry of the newest list dialog that starts with the given text. */
    static void item(String start) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().startsWith(start)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        throw new AssertionError("no item " + start);
    }

    /** Every text shown in the open windows, joined by new lines. */
    static String screen(Activity activity) {
        StringBuilder all = new StringBuilder();
        for (View root : roots(activity)) collect(root, all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        if (view instanceof TextView && view.isShown()) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), all);
    }
}
