/*
 * Tests the welcome screen over the shell: its resources and intro layout, its dismissal times,
 * and the bar appearance. start() records the shadow clock and hooks the welcome's detach, and
 * idleUntil moves the main looper to times counted from that start.
 */
package cn.belsato.app;

import static android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private long startedAt;
    private MainActivity activity;
    private WelcomeView welcome;
    /**
     * Milliseconds after the start at which the welcome left the window; it stays 0 if it never
     * did.
     */
    private long removedAt;

    private void start() throws Exception {
        startedAt = ShadowSystem.currentTimeMillis();
        activity = Host.launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The welcome is taken as the topmost child of the content view, where the launch put it.
        welcome = (WelcomeView) content.getChildAt(content.getChildCount() - 1);
        welcome.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {}

            @Override
            public void onViewDetachedFromWindow(View v) {
                removedAt = ShadowSystem.currentTimeMillis() - startedAt;
            }
        });
    }

    /** Moves the clock that MainActivity reads to the given time after the start. */
    private void idleUntil(long ms) {
        // Idles only the remainder up to the target, so calls give absolute times: idleUntil(1599)
        // then idleUntil(3000) runs a further 1401 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(startedAt + ms - ShadowSystem.currentTimeMillis()));
    }

    /** The 350 ms fade runs on animation frames, so the removal may come a few frames later. */
    private void assertRemovedAfterTheFadeFrom(long dismissedAt) {
        // For a dismissal at 1600 the removal must fall between 1950 and 1999 ms.
        assertTrue("removed at " + removedAt, removedAt >= dismissedAt + 350 && removedAt < dismissedAt + 350 + 50);
    }

    private void pageLoaded() {
        WebView webView = activity.getBridge().getWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://main-site.example/");
    }

    private String text(ViewGroup parent, int index) {
        return ((TextView) parent.getChildAt(index)).getText().toString();
    }

    @Test
    public void showsTheResourcesAndPlaysTheIntro() throws Exception {
        start();
        idleUntil(1000);

        ViewGroup logo = (ViewGroup) welcome.getChildAt(0);
        ViewGroup texts = (ViewGroup) welcome.getChildAt(1);
        // Welcome children are the logo group, the text group and the foot text; text index 2 is
        // not checked here.
        assertEquals(R.drawable.splash_logo, shadowOf(((ImageView) logo.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.welcome_title), text(texts, 0));
        assertEquals(activity.getString(R.string.welcome_subtitle), text(texts, 1));
        assertEquals(activity.getString(R.string.welcome_tagline), text(texts, 3));
        assertEquals(activity.getString(R.string.welcome_foot), text(welcome, 2));

        // layoutMetrics is private and called by reflection; index 0 is the logo's centre y and
        // index 1 the texts' y that the intro should reach by 1000 ms.
        float[] metrics = ReflectionHelpers.callInstanceMethod(welcome, "layoutMetrics");
        assertEquals(0.8f, logo.getScaleX(), 0.001f);
        assertEquals(0.8f, logo.getScaleY(), 0.001f);
        // The logo's top plus half its height is its centre, matched within half a pixel.
        assertEquals(metrics[0], logo.getY() + logo.getHeight() / 2f, 0.5f);
        assertEquals(1f, texts.getAlpha(), 0.001f);
        assertEquals(metrics[1], texts.getY(), 0.5f);
    }

    @Test
    public void anEarlyLoadKeepsTheWelcomeFor1600msThenItFades() throws Exception {
        start();
        pageLoaded();
        idleUntil(1599);
        // Still fully opaque one ms before the 1600 ms hold ends.
        assertEquals(1f, welcome.getAlpha(), 0.001f);
        idleUntil(3000);
        assertRemovedAfterTheFadeFrom(1600);
    }

    @Test
    public void withNoLoadTheWelcomeGoesAt8000msAndALaterLoadChangesNothing() throws Exception {
        start();
        idleUntil(7999);
        assertEquals(1f, welcome.getAlpha(), 0.001f);
        idleUntil(9000);
        assertRemovedAfterTheFadeFrom(8000);

        ViewGroup content = activity.findViewById(android.R.id.content);
        int children = content.getChildCount();
        // A load after removal must neither put the welcome back nor undo the white background.
        pageLoaded();
        idleUntil(10000);
        assertEquals(children, content.getChildCount());
        assertEquals(Color.WHITE, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void barsAreDarkWhileTheWelcomeShowsAndLightAfter() throws Exception {
        start();
        View decor = activity.getWindow().getDecorView();
        int bothLight = APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS;
        assertEquals(Color.parseColor("#232529"), ((ColorDrawable) decor.getBackground()).getColor());
        // Neither light-bar appearance flag is set while the dark background shows.
        assertEquals(0, decor.getWindowInsetsController().getSystemBarsAppearance() & bothLight);

        pageLoaded();
        // By 2000 ms the 1600 ms dismissal and its 350 ms fade are over, so the background is
        // white and both light flags are set.
        idleUntil(2000);
        assertEquals(Color.WHITE, ((ColorDrawable) decor.getBackground()).getColor());
        assertEquals(bothLight, decor.getWindowInsetsController().getSystemBarsAppearance() & bothLight);
    }
}
