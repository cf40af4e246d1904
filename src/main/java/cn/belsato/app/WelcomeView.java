/*
 * Draws the welcome overlay natively: a solid background with a faint grid aligned on the view
 * centre, a white circular logo, a vertical stack of labels, and a foot line. MainActivity
 * constructs it, adds it over the content, then calls playIntro. The logo starts centred at full
 * size and the text stack starts transparent at the top. playIntro then uses layoutMetrics to move
 * the logo up and shrink it, and to slide the text into place beneath it. Being clickable, it
 * swallows touches meant for the page underneath.
 */
package cn.belsato.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// 原生欢迎页：#232529 纯色 + 90dp 浅色网格背景、居中白色 Logo 圆盘（入场时缩小为 LOGO_DP * LOGO_SCALE），
// Logo 下方为文字块：App 名称（加粗白）、副标题、分割线、slogan（橙色），底部小字。
// 入场为 Logo 从中心移到最终位置、文字随后从下方淡入。
class WelcomeView extends FrameLayout {

    private static final int ORANGE = Color.parseColor("#FF6102");
    private static final int BG = Color.parseColor("#232529");

    private static final float LOGO_DP = 120f;         // 原始 Logo 盘直径（缩放前）
    private static final float LOGO_SCALE = 0.8f;      // 入场动画后的缩放系数
    private static final float GRID_DP = 90f;          // 网格单元大小
    private static final float LOGO_TEXT_GAP_DP = 28f;   // Logo 与文字块的间距

    private final Paint gridPaint = new Paint();
    private final FrameLayout logo;
    private final LinearLayout textStack;
    private final TextView foot;

    WelcomeView(Context ctx) {
        super(ctx);
        setBackgroundColor(BG);
        // FrameLayout skips onDraw by default; without this call the grid would never be drawn.
        setWillNotDraw(false);
        setClickable(true);
        // An alpha of 13/255 gives white lines at roughly 5% opacity.
        gridPaint.setColor(Color.argb(13, 255, 255, 255));
        gridPaint.setStrokeWidth(dp(1));

        // Logo：白色圆盘 + 内缩 Logo 图像
        logo = new FrameLayout(ctx);
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(Color.WHITE);
        logo.setBackground(disc);
        // Clips the image to the oval outline of the disc background so its corners cannot spill
        // past the circle.
        logo.setClipToOutline(true);
        ImageView img = new ImageView(ctx);
        img.setImageResource(R.drawable.splash_logo);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = (int) dp(3);
        LayoutParams imgLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imgLp.setMargins(pad, pad, pad, pad);
        logo.addView(img, imgLp);
        // Centred at full size; playIntro's translation and scale are measured from this position.
        addView(logo, new LayoutParams((int) dp(LOGO_DP), (int) dp(LOGO_DP), Gravity.CENTER));

        // 文字块：App 名（加粗 30sp）/ 副标题（22sp）/ 细分割线 / slogan（橙色 13sp）
        textStack = new LinearLayout(ctx);
        textStack.setOrientation(LinearLayout.VERTICAL);
        textStack.setGravity(Gravity.CENTER_HORIZONTAL);
        textStack.addView(label(ctx.getString(R.string.welcome_title), 30, true, Color.WHITE), wrapLp(0));
        textStack.addView(label(ctx.getString(R.string.welcome_subtitle), 22, false, Color.argb(230, 255, 255, 255)), wrapLp(10));
        View divider = new View(ctx);
        divider.setBackgroundColor(Color.argb(89, 255, 255, 255));
        // Half a dp, but at least one pixel: at density 1.0, dp(1)/2 truncates to 0, so max gives
        // 1; at density 3.0 it gives 1.
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams((int) dp(260), Math.max(1, (int) dp(1) / 2));
        dividerLp.topMargin = (int) dp(14);
        textStack.addView(divider, dividerLp);
        textStack.addView(label(ctx.getString(R.string.welcome_tagline), 13, false, ORANGE), wrapLp(14));
        // Top gravity makes setY in playIntro an absolute offset from the overlay's top edge.
        textStack.setAlpha(0f);
        LayoutParams stackLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
        stackLp.leftMargin = stackLp.rightMargin = (int) dp(20);
        addView(textStack, stackLp);

        foot = label(ctx.getString(R.string.welcome_foot), 12, false, Color.argb(89, 255, 255, 255));
        LayoutParams footLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        footLp.bottomMargin = (int) dp(16);
        addView(foot, footLp);
    }

    /**
     * Example: 120dp at density 2.75 gives 330px.
     */
    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private LinearLayout.LayoutParams wrapLp(float topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) dp(topDp);
        return lp;
    }

    private TextView label(String text, float sizeSp, boolean bold, int color) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = dp(GRID_DP);
        float w = getWidth();
        float h = getHeight();
        // Starting at the centre modulo the cell puts a line through the centre. With width 1080
        // and a cell of 247.5px, lines fall at 45, 292.5, 540, and so on.
        for (float x = (w / 2) % cell; x < w; x += cell) {
            canvas.drawLine(x, 0, x, h, gridPaint);
        }
        for (float y = (h / 2) % cell; y < h; y += cell) {
            canvas.drawLine(0, y, w, y, gridPaint);
        }
    }

    // 由视图高度反推 Logo 最终中心 y 与文字块最终 y，使 Logo 与文字块整体垂直居中（略偏上 20dp）。
    private float[] layoutMetrics() {
        // Reads measured heights, which are zero before layout, so it is only called from the
        // posted block in playIntro.
        float textH = textStack.getHeight();
        float logoPx = dp(LOGO_DP) * LOGO_SCALE;
        float blockH = dp(LOGO_TEXT_GAP_DP) + logoPx + textH;
        // Example at density 2 with a height of 2000 and a text height of 300: logoPx is 192, the
        // gap is 56, and blockH is 548. blockTop is 1000-274-40=686, so the logo centre is 782 and
        // the text top is 934.
        float blockTop = getHeight() / 2f - blockH / 2f - dp(20);
        return new float[] { blockTop + logoPx / 2f, blockTop + logoPx + dp(LOGO_TEXT_GAP_DP) };
    }

    void playIntro() {
        // Defers reading sizes to a later main-thread message, after the view has been added and
        // laid out.
        post(() -> {
            float[] m = layoutMetrics();
            textStack.setY(m[1] + dp(12)); // 初始在最终位置下方 12dp，随淡入上移
            // The translation is relative to the centred position, e.g. 782-1000=-218. Scaling
            // about the default centre pivot keeps the logo's centre at m[0].
            logo.animate()   // Logo 从中心移入最终位置并缩小到 LOGO_SCALE
                    .translationY(m[0] - getHeight() / 2f)
                    .scaleX(LOGO_SCALE).scaleY(LOGO_SCALE)
                    .setStartDelay(150).setDuration(600)
                    .setInterpolator(new OvershootInterpolator(0.6f))
                    .start();
            // Starts 200ms after the logo, while the logo is still moving (its animation ends at
            // 750ms).
            textStack.animate()   // 文字随后渐显并上移
                    .alpha(1f).y(m[1])
                    .setStartDelay(350).setDuration(500)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        });
    }
}
