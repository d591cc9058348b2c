/*
 * Builds the guide text once in onCreate: it picks the eye or skin string list by the extra, joins
 * the strings as HTML with a blank line between them, and shows the result in one text view.
 */
package com.cyvizo.pet.activity.check;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.cyvizo.pet.R;

import base.SkinBaseActivity;

/**
 * The guide screen: how to take the eye photos, or the skin photos when the "isSkin" extra is
 * true. The close button ends it.
 */
public final class ReactGuidInfoActivity extends SkinBaseActivity {
    /**
     * Seven eye steps, shown in this order.
     */
    public static final int[] EYE_GUIDE = {R.string.camera_guide1_1, R.string.camera_guide1_2, R.string.camera_guide1_3,
            R.string.camera_guide1_4, R.string.camera_guide1_5, R.string.camera_guide1_6, R.string.camera_guide1_7};
    /**
     * Five skin steps, shown in this order.
     */
    public static final int[] SKIN_GUIDE = {R.string.camera_guide1_9, R.string.camera_guide1_10, R.string.camera_guide1_11,
            R.string.camera_guide1_12, R.string.camera_guide1_13};

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_info);

        StringBuilder text = new StringBuilder();
        // A missing extra reads as false, so the eye guide is the default.
        for (int id : getIntent().getBooleanExtra("isSkin", false) ? SKIN_GUIDE : EYE_GUIDE) {
            // Two breaks after each step leave an empty line between steps, and after the last one
            // too.
            text.append(getString(id)).append("<br><br>");
        }
        ((TextView) findViewById(R.id.guide_text)).setText(Html.fromHtml(text.toString(), Html.FROM_HTML_MODE_LEGACY));
        // Ends without setResult, so a caller that started this screen for a result gets
        // RESULT_CANCELED.
        findViewById(R.id.guide_close).setOnClickListener(v -> finish());
    }
}
