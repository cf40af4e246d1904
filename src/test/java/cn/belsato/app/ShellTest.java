/*
 * Launches MainActivity and checks three shell behaviours through Robolectric's shadows: window
 * insets turned into decor padding, back presses settled by the page's answer to a JavaScript
 * query, and a style script injected on each page finish.
 */
package cn.belsato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsCompat.Type;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void insetsPadTheDecorAndAreClearedForItsChildren() throws Exception {
        View decor = Host.launch().getWindow().getDecorView();
        List<WindowInsetsCompat> childInsets = new ArrayList<>();
        // Captures what the decor passes on to its first child.
        ViewCompat.setOnApplyWindowInsetsListener(((ViewGroup) decor).getChildAt(0), (v, insets) -> {
            childInsets.add(insets);
            return insets;
        });
        // Left 30 comes from the cutout, top 60 from the status bar and bottom 40 from the
        // navigation bar, so each padding traces to one inset.
        WindowInsetsCompat.Builder bars = new WindowInsetsCompat.Builder()
                .setInsets(Type.statusBars(), Insets.of(0, 60, 0, 0))
                .setInsets(Type.navigationBars(), Insets.of(0, 0, 0, 40))
                .setInsets(Type.displayCutout(), Insets.of(30, 0, 0, 0));

        decor.dispatchApplyWindowInsets(bars.build().toWindowInsets());
        assertEquals(30, decor.getPaddingLeft());
        assertEquals(60, decor.getPaddingTop());
        assertEquals(0, decor.getPaddingRight());
        assertEquals(40, decor.getPaddingBottom());
        // After turning them into padding the decor consumes bar and cutout insets, so its child
        // sees none of them.
        assertEquals(Insets.NONE, childInsets.get(0).getInsets(Type.systemBars() | Type.displayCutout()));

        // The builder still holds the earlier insets; the 300 keyboard inset wins over the
        // navigation bar's 40 at the bottom.
        decor.dispatchApplyWindowInsets(bars.setInsets(Type.ime(), Insets.of(0, 0, 0, 300)).build().toWindowInsets());
        assertEquals(300, decor.getPaddingBottom());
    }

    @Test
    public void backClosesAnOpenDialogElseGoesBackElseMovesTheTaskBack() throws Exception {
        MainActivity activity = Host.launch();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back first asks the page through CLOSE_OVERLAY_JS and acts only when the callback
        // answers.
        assertEquals(ReflectionHelpers.getStaticField(MainActivity.class, "CLOSE_OVERLAY_JS"), webView.getLastEvaluatedJavascript());
        // A "true" answer ends back there: no history step and no task move.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, webView.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        webView.pushEntryToHistory("https://main-site.example/");
        webView.pushEntryToHistory("https://main-site.example/orders");
        // With two history entries, a "false" answer leads to exactly one goBack.
        activity.getOnBackPressedDispatcher().onBackPressed();
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // After that goBack there is no earlier entry, so the "null" answer moves the task back
        // without finishing the activity.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void everyPageLoadGetsTheStyleScript() throws Exception {
        WebView webView = Host.launch().getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        String css = ReflectionHelpers.getStaticField(MainActivity.class, "APP_CSS");

        shadow.getWebViewClient().onPageFinished(webView, "https://main-site.example/");
        String script = shadow.getLastEvaluatedJavascript();
        // The script embeds APP_CSS verbatim and returns early when an element with id __app_css
        // already exists.
        assertTrue(script.contains("s.textContent='" + css + "';"));
        assertTrue(script.contains("if(document.getElementById('__app_css'))return;"));

        // Overwrites the last evaluated script, so the next check proves the second load evaluates
        // the same script again.
        webView.evaluateJavascript("void 0", null);
        shadow.getWebViewClient().onPageFinished(webView, "https://main-site.example/orders");
        assertEquals(script, shadow.getLastEvaluatedJavascript());
    }
}
