/*
 * Plays a one-time splash over a given root view: a white full-screen layer fades the logo in,
 * reveals the slogan from right to left, then fades out and removes itself. show starts the
 * timeline on a main-thread Handler, with the reveal at 500 ms and the exit at 2250 ms. close
 * stops everything and can also be called early. The closed flag and the removal of pending
 * callbacks keep anything from running after close.
 */
package ir.valleto.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class StartupIntro {
    /**
     * Timeline in milliseconds from show: the reveal runs from 500 to 1300 and the exit fade from
     * 2250 to 2500.
     */
    static final long REVEAL_AT = 500L;
    static final long EXIT_AT = 2250L;
    static final long REVEAL_MS = 800L;
    static final long EXIT_MS = 250L;

    final FrameLayout layer;
    final ImageView logo;
    final RevealText slogan;
    final Handler clock = new Handler(Looper.getMainLooper());
    ValueAnimator reveal;
    /**
     * Set once by close; the delayed runnables check it so they do nothing after an early close.
     */
    boolean closed;

    StartupIntro(KarbaladActivity activity) {
        layer = new FrameLayout(activity);
        layer.setBackgroundColor(Color.WHITE);
        // The layer is clickable and focusable so taps and focus stay on the overlay instead of
        // reaching the views beneath it.
        layer.setClickable(true);
        layer.setFocusable(true);
        layer.setContentDescription("کاربلد، کارت رو بسپار به کاربلد");

        LinearLayout center = new LinearLayout(activity);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER);

        logo = new ImageView(activity);
        // The drawable is looked up by name at runtime in the app's own package.
        logo.setImageResource(activity.getResources().getIdentifier(
                "brand_logo", "drawable", activity.getPackageName()));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("لوگوی کاربلد");
        center.addView(logo, new LinearLayout.LayoutParams(
                activity.dp(126), activity.dp(126)));

        slogan = new RevealText(activity);
        slogan.setText("کارت رو بسپار به کاربلد");
        slogan.setTypeface(activity.font);
        slogan.setTextSize(21);
        slogan.setTextColor(0xffee741f);
        slogan.setGravity(Gravity.CENTER);
        slogan.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        slogan.setIncludeFontPadding(false);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                MATCH_PARENT, activity.dp(48));
        lineParams.topMargin = activity.dp(18);
        center.addView(slogan, lineParams);

        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
        centerParams.leftMargin = activity.dp(24);
        centerParams.rightMargin = activity.dp(24);
        layer.addView(center, centerParams);
    }

    void show(ViewGroup root) {
        root.addView(layer, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The logo starts invisible and slightly smaller, then settles to full size over 300 ms.
        logo.setAlpha(0f);
        logo.setScaleX(0.94f);
        logo.setScaleY(0.94f);
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        clock.postDelayed(() -> {
            if (closed) return;
            reveal = ValueAnimator.ofFloat(0f, 1f);
            reveal.setDuration(REVEAL_MS);
            reveal.setInterpolator(new DecelerateInterpolator());
            // Each frame copies the animated fraction into the slogan and forces a redraw, since
            // onDraw reads progress directly.
            reveal.addUpdateListener(update -> {
                slogan.progress = (Float) update.getAnimatedValue();
                slogan.invalidate();
            });
            reveal.start();
        }, REVEAL_AT);

        clock.postDelayed(() -> {
            if (closed) return;
            layer.animate().alpha(0f)
                    .setDuration(EXIT_MS)
                    .withEndAction(this::close)
                    .start();
        }, EXIT_AT);
    }

    void close() {
        // Repeated calls return early, so close can be called both by the exit animation and from
        // outside.
        if (closed) return;
        closed = true;
        clock.removeCallbacksAndMessages(null);
        if (reveal != null) reveal.cancel();
        logo.animate().cancel();
        layer.animate().cancel();
        // The layer is removed only while it still has a ViewGroup parent.
        if (layer.getParent() instanceof ViewGroup) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
    }

    static final class RevealText extends TextView {
        /**
         * Fraction of the width, from 0 to 1, that is visible, counted from the right edge.
         */
        float progress;

        RevealText(KarbaladActivity context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Clip from the right edge so the text appears right to left as progress grows.
            int count = canvas.save();
            // With a width of 400 px and progress 0.25, the clip spans x 300 to 400 and shows the
            // rightmost quarter.
            canvas.clipRect(getWidth() * (1f - progress), 0,
                    getWidth(), getHeight());
            super.onDraw(canvas);
            canvas.restoreToCount(count);
        }
    }
}
