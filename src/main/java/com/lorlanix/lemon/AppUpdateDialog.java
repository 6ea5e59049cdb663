/*
 * Builds an update prompt entirely in code as a rounded white card inside a height-limited scroll
 * view. The card holds a header with logo and version badge, an optional status badge, title,
 * description, metadata, release-note sections, a progress area and a column of buttons. Callers
 * configure it through chained methods that each return the dialog, adding buttons with primary or
 * secondary and switching between loading and progress while work runs. Labels switch to Chinese
 * when the first configured locale is zh. Sizes are written in dp and converted with the display
 * density, and show fixes the window width.
 */
package com.lorlanix.lemon;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

final class AppUpdateDialog extends Dialog {
    private static final int BLUE = Color.rgb(22, 119, 255);
    private static final int INK = Color.rgb(28, 41, 62);
    private static final int MUTED = Color.rgb(107, 121, 143);

    private final Activity activity;
    private final LinearLayout content;
    private final LinearLayout actions;
    private final TextView heading;
    private final TextView description;
    private final TextView metadata;
    private final TextView status;
    private final LinearLayout progressArea;
    private final ProgressBar bar;
    private final TextView percent;
    private final TextView transferred;

    AppUpdateDialog(Activity activity, String version) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The card grows to at most 82% of the screen height and scrolls beyond that; e.g. on a
        // 2,400 px tall screen it stops at 1,968 px.
        BoundedScrollView card = new BoundedScrollView(
            activity,
            (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.82)
        );
        card.setBackground(shape(Color.WHITE, 24));
        // Clips children to the rounded background outline, so content cannot paint over the
        // corners.
        card.setClipToOutline(true);
        card.setVerticalScrollBarEnabled(false);

        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(24), dp(24), dp(22));
        card.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(activity);
        // Looked up by name at runtime. An id of 0 means no such drawable is packaged, and the
        // logo keeps only its tinted frame.
        int logoId = activity.getResources().getIdentifier("lorlanix_logo", "drawable", activity.getPackageName());
        if (logoId != 0) logo.setImageResource(logoId);
        logo.setBackground(shape(Color.rgb(240, 246, 255), 14));
        logo.setPadding(dp(5), dp(5), dp(5), dp(5));
        logo.setContentDescription(zh() ? "米西亚" : "Lorlanix");
        header.addView(logo, new LinearLayout.LayoutParams(dp(46), dp(46)));
        TextView app = label(zh() ? "米西亚 App" : "Lorlanix App", 14, INK, true);
        LinearLayout.LayoutParams appParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        appParams.leftMargin = dp(12);
        header.addView(app, appParams);
        // A null or empty version shows APP instead of a V-prefixed number. Long versions are
        // ellipsized at 130 dp.
        boolean unknownVersion = version == null || version.isEmpty();
        TextView versionBadge = label(
            unknownVersion ? "APP" : "V" + version,
            12, BLUE, true
        );
        versionBadge.setMaxWidth(dp(130));
        versionBadge.setSingleLine(true);
        versionBadge.setEllipsize(TextUtils.TruncateAt.END);
        versionBadge.setContentDescription(
            unknownVersion ? versionBadge.getText() : (zh() ? "版本 " : "Version ") + version);
        versionBadge.setBackground(shape(Color.rgb(234, 243, 255), 8));
        versionBadge.setPadding(dp(9), dp(5), dp(9), dp(5));
        header.addView(versionBadge, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        content.addView(header);

        status = label("", 22, BLUE, true);
        status.setGravity(Gravity.CENTER);
        // Hidden until tone is called.
        status.setVisibility(View.GONE);
        // The badge is square and at least 44 dp, growing with the font scale so the 22 sp symbol
        // fits. E.g. scaledDensity 3.5 gives 133 px against 44 dp at density 3 (132 px), so 133 px
        // wins.
        int badge = Math.max(
            dp(44),
            Math.round(activity.getResources().getDisplayMetrics().scaledDensity * 38)
        );
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(badge, badge);
        statusParams.topMargin = dp(22);
        content.addView(status, statusParams);

        heading = label("", 24, INK, true);
        add(heading, 20);
        description = label("", 14, MUTED, false);
        description.setLineSpacing(dp(3), 1f);
        add(description, 10);
        metadata = label("", 12, MUTED, false);
        metadata.setVisibility(View.GONE);
        add(metadata, 12);

        // Hidden until loading or progress is called. notes inserts its sections directly above
        // this view, so the child order here matters.
        progressArea = new LinearLayout(activity);
        progressArea.setOrientation(LinearLayout.VERTICAL);
        progressArea.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressAreaParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        progressAreaParams.topMargin = dp(22);
        content.addView(progressArea, progressAreaParams);
        LinearLayout progressText = new LinearLayout(activity);
        progressText.setGravity(Gravity.CENTER_VERTICAL);
        percent = label("0%", 22, BLUE, true);
        progressText.addView(percent, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        transferred = label("", 12, MUTED, false);
        transferred.setGravity(Gravity.RIGHT);
        progressText.addView(transferred, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        progressArea.addView(progressText);
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(BLUE));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(232, 239, 249)));
        bar.setIndeterminateTintList(ColorStateList.valueOf(BLUE));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(8));
        barParams.topMargin = dp(12);
        progressArea.addView(bar, barParams);

        actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        actionParams.topMargin = dp(24);
        content.addView(actions, actionParams);

        setContentView(card);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the rounded card show instead of the default
            // dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.45f);
            window.setGravity(Gravity.CENTER);
        }
    }

    AppUpdateDialog title(String title) {
        heading.setText(title);
        return this;
    }

    AppUpdateDialog description(String body) {
        description.setText(body);
        // A null or empty body hides the view, so it takes no space.
        description.setVisibility(body == null || body.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    AppUpdateDialog metadata(String value) {
        metadata.setText(value);
        // Unlike description, metadata becomes visible whatever value is passed.
        metadata.setVisibility(View.VISIBLE);
        return this;
    }

    AppUpdateDialog tone(boolean complete) {
        // true shows a green check and false a red exclamation mark.
        status.setText(complete ? "✓" : "!");
        status.setTextColor(complete ? Color.rgb(27, 160, 98) : Color.rgb(224, 83, 83));
        status.setBackground(shape(complete ? Color.rgb(235, 250, 242) : Color.rgb(255, 240, 240), 22));
        status.setVisibility(View.VISIBLE);
        return this;
    }

    AppUpdateDialog notes(String title, String value) {
        // Blank notes add nothing.
        if (value == null || value.trim().isEmpty()) return this;
        TextView section = label(title, 14, INK, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(22);
        // Each section title and its box go directly above progressArea, which moves down by two.
        // Example: with progressArea at index 5, the title goes to 5, the box to 6 and
        // progressArea to 7. A second call then inserts at 7, so notes keep their call order.
        int index = content.indexOfChild(progressArea);
        content.addView(section, index, params);
        // Notes scroll inside their own box, capped at 155 dp or a quarter of the screen height,
        // whichever is smaller. Nested scrolling lets this box scroll within the outer card.
        BoundedScrollView details = new BoundedScrollView(
            activity,
            Math.min(dp(155), (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.25))
        );
        details.setBackground(shape(Color.rgb(246, 248, 252), 12));
        details.setFillViewport(false);
        details.setNestedScrollingEnabled(true);
        TextView body = label(value, 14, Color.rgb(83, 98, 120), false);
        body.setLineSpacing(dp(4), 1f);
        body.setPadding(dp(14), dp(12), dp(14), dp(12));
        details.addView(body);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        detailParams.topMargin = dp(9);
        content.addView(details, index + 1, detailParams);
        return this;
    }

    /**
     * Buttons stack in call order, and each click dismisses the dialog before running its action.
     */
    AppUpdateDialog primary(String text, Runnable action) {
        button(text, true, action);
        return this;
    }

    AppUpdateDialog secondary(String text, Runnable action) {
        button(text, false, action);
        return this;
    }

    /**
     * Indeterminate mode with the percentage and byte text hidden, for when no total is known.
     */
    AppUpdateDialog loading() {
        progressArea.setVisibility(View.VISIBLE);
        bar.setIndeterminate(true);
        percent.setVisibility(View.GONE);
        transferred.setVisibility(View.GONE);
        return this;
    }

    AppUpdateDialog progress(long done, long total) {
        progressArea.setVisibility(View.VISIBLE);
        bar.setIndeterminate(false);
        percent.setVisibility(View.VISIBLE);
        transferred.setVisibility(View.VISIBLE);
        // Integer percent capped at 100, with total raised to at least 1 so zero does not divide.
        // E.g. 3,500,000 done of 14,000,000 gives 25% and "3.5 / 14.0 MB"; a total of 0 with 0
        // done gives 0%.
        int value = (int) Math.min(100, done * 100 / Math.max(1, total));
        percent.setText(value + "%");
        bar.setProgress(value);
        // Decimal megabytes. Locale.ROOT keeps a dot as the decimal separator in every device
        // locale.
        transferred.setText(String.format(
            Locale.ROOT, "%.1f / %.1f MB", done / 1_000_000d, total / 1_000_000d
        ));
        return this;
    }

    private void button(String text, boolean primary, Runnable action) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(16);
        button.setTypeface(Typeface.DEFAULT, primary ? Typeface.BOLD : Typeface.NORMAL);
        button.setTextColor(primary ? Color.WHITE : Color.rgb(91, 108, 131));
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        // setMinHeight constrains the TextView and setMinimumHeight the View, so both are set to
        // keep the button at least 48 dp tall.
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(12), dp(11), dp(12), dp(11));
        // The ripple draws over the rounded fill, and the white rounded shape serves as its mask,
        // so the ripple stays inside the corners.
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(primary ? 0x35FFFFFF : 0x181677FF),
            shape(primary ? BLUE : Color.rgb(243, 246, 251), 12),
            shape(Color.WHITE, 12)
        ));
        button.setOnClickListener(view -> {
            dismiss();
            action.run();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // Only buttons after the first get a 10 dp gap above them.
        if (actions.getChildCount() > 0) params.topMargin = dp(10);
        actions.addView(button, params);
    }

    private void add(View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(topDp);
        content.addView(view, params);
    }

    private TextView label(String text, int sp, int color, boolean bold) {
        TextView value = new TextView(activity);
        value.setText(text);
        value.setTextSize(sp);
        value.setTextColor(color);
        if (bold) value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return value;
    }

    private GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private int dp(int value) {
        // Rounds to whole pixels; e.g. 24 dp at density 2.75 is 66 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Only the first locale in the configured list is checked.
     */
    private boolean zh() {
        return "zh".equals(
            activity.getResources().getConfiguration().getLocales().get(0).getLanguage()
        );
    }

    @Override
    public void show() {
        // Once shown, the window width is set to 32 dp less than the screen width, at most 400 dp,
        // with wrap-content height. E.g. a 1,080 px screen at density 3 gives min(984, 1,200) =
        // 984 px.
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setLayout(
                Math.min(
                    activity.getResources().getDisplayMetrics().widthPixels - dp(32),
                    dp(400)
                ),
                WRAP_CONTENT
            );
        }
    }

    /**
     * A ScrollView whose measured height never exceeds maximum.
     */
    private static final class BoundedScrollView extends ScrollView {
        private final int maximum;

        BoundedScrollView(Activity activity, int maximum) {
            super(activity);
            this.maximum = maximum;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // An UNSPECIFIED height, such as a ScrollView gives its child, would let the view take
            // its full content height, so maximum is used instead. Otherwise the smaller of
            // maximum and the offered size is passed on as AT_MOST.
            int mode = MeasureSpec.getMode(heightSpec);
            int requested = mode == MeasureSpec.UNSPECIFIED
                ? maximum
                : Math.min(maximum, MeasureSpec.getSize(heightSpec));
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                requested, MeasureSpec.AT_MOST
            ));
        }
    }
}
