/*
 * Shows one bundled policy text. The "document" intent extra chooses it: "terms" opens terms.txt,
 * and any other value, or none, opens privacy.txt. read loads the asset into a UTF-8 string.
 * onCreate builds the screen in code as a back button above scrolling, selectable text.
 */
package com.ixrimex.gglm;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class LegalActivity extends Activity {
    public static String read(Activity context, String name) {
        // All bytes are collected before decoding, so multi-byte UTF-8 characters split across
        // 4096-byte reads still decode correctly. Any failure becomes an IllegalStateException,
        // which propagates out of onCreate.
        try (InputStream stream = context.getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int count;
            while ((count = stream.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toString("UTF-8");
        } catch (Exception e) { throw new IllegalStateException("政策文件无法读取", e); }
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        String document = getIntent().getStringExtra("document");
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 12, 24, 12); root.setBackgroundColor(Color.rgb(246, 245, 240));

        Button back = new Button(this); back.setText("返回"); back.setOnClickListener(view -> finish());
        // Height is 48 times the density rounded up: a density of 2.75 gives 3 × 48 = 144 px.
        root.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) Math.ceil(getResources().getDisplayMetrics().density) * 48));

        ScrollView scroller = new ScrollView(this);
        TextView text = new TextView(this); text.setText(read(this, "terms".equals(document) ? "terms.txt" : "privacy.txt"));
        text.setTextSize(16); text.setTextColor(Color.rgb(26, 49, 43)); text.setLineSpacing(8, 1.2f);
        text.setTextIsSelectable(true); text.setPadding(16, 20, 16, 40);
        // Zero height with weight 1 makes the scroller fill the space left below the button.
        scroller.addView(text); root.addView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }
}
