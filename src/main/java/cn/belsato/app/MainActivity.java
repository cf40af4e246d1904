/*
 * Hosts the Capacitor bridge web view and adds native behaviour around it. The window inset
 * listener pads the decor for the system bars, cutout and keyboard. The back button first asks the
 * page to close an open dialog, then falls back to web history or to sending the task to the
 * background. A style sheet is injected into pages, and a WelcomeView overlay covers the content
 * until a page load dismisses it, with a minimum display time and a timeout. The fields welcome
 * and welcomeShownAt are shared between showWelcome and dismissWelcome, and a null welcome means
 * dismissal has already begun.
 */
package cn.belsato.app;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.HashSet;
import java.util.Set;

public class MainActivity extends BridgeActivity {

    /**
     * Decor background while the overlay is up; it is the same literal as WelcomeView's BG, so the
     * area under the system bars matches the overlay.
     */
    private static final int BAR_BG_WELCOME = Color.parseColor("#232529");
    // 注入页面的全局样式：移动端底部标签栏上方的滚动区增加底部 padding。
    private static final String APP_CSS =
            "div:has(+ .mobile-tab-bar) > .overflow-auto,.overflow-auto:has(+ .mobile-tab-bar) { padding-bottom: 12px; }";
    /**
     * Returns true only when an open dialog element exists, after dispatching an Escape keydown so
     * the page's own handler closes it; otherwise it returns false and dispatches nothing.
     */
    private static final String CLOSE_OVERLAY_JS =
            "(function(){if(!document.querySelector('[role=\"dialog\"][data-state=\"open\"]'))return false;" +
                    "document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',code:'Escape',keyCode:27,bubbles:true}));" +
                    "return true;})()";
    /**
     * Bound to the main looper so the delayed dismissals run on the UI thread, where the views are
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WelcomeView welcome;
    private long welcomeShownAt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 原生侧按系统栏/刘海及输入法高度给 decor 加 padding，并把系统栏/刘海 insets 对子视图清零。
        final View decor = getWindow().getDecorView();
        // The bottom padding is the larger of the nav bar and keyboard insets, e.g. nav 48px with
        // keyboard 800px gives 800, and a hidden keyboard (0) gives 48. Zeroing the bar and cutout
        // insets for children stops them from padding a second time.
        ViewCompat.setOnApplyWindowInsetsListener(decor, (v, insets) -> {
            Insets barsAndCutout = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(barsAndCutout.left, barsAndCutout.top, barsAndCutout.right, Math.max(barsAndCutout.bottom, ime.bottom));
            return new WindowInsetsCompat.Builder(insets).setInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout(), Insets.NONE).build();
        });
        // Forces a dispatch so the padding is applied even if insets arrived before the listener
        // was set.
        ViewCompat.requestApplyInsets(decor);

        final WebView wv = bridge.getWebView();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The result comes back asynchronously as JSON text, so a returned true arrives as
                // the string "true"; in that case the dialog was closed and nothing else happens.
                wv.evaluateJavascript(CLOSE_OVERLAY_JS, closed -> {
                    if ("true".equals(closed)) return;
                    // With no page history left, the task moves to the background instead of the
                    // activity finishing.
                    if (wv.canGoBack()) wv.goBack();
                    else moveTaskToBack(true);
                });
            }
        });

        injectAppStyles(wv);

        showWelcome();
    }

    // 支持时以文档起始脚本注入样式，仅限下列站点的 origin；
    // 否则回退为每次页面加载完成后执行同一脚本。
    private void injectAppStyles(final WebView wv) {
        // The __app_css id check keeps repeated runs from adding a second style element to the
        // same document; at document start the head may not exist yet, so add waits for
        // DOMContentLoaded.
        final String js = "(function(){function add(){if(document.getElementById('__app_css'))return;" +
                "var s=document.createElement('style');s.id='__app_css';s.textContent=" + jsString(APP_CSS) +
                ";document.head.appendChild(s);}" +
                "if(document.head)add();else document.addEventListener('DOMContentLoaded',add);})();";
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Set<String> origins = new HashSet<>();
            // Each host gets an exact origin and a wildcard-subdomain rule; the fallback branch
            // below runs on every loaded page, whatever its origin.
            for (String host : new String[] {"main-site.example", "partner-site.example", "report-site.example"}) {
                origins.add("https://" + host);
                origins.add("https://*." + host);
            }
            WebViewCompat.addDocumentStartJavaScript(wv, js, origins);
        } else {
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView v) {
                    v.evaluateJavascript(js, null);
                }
            });
        }
    }

    // JS 字面量转义：包成单引号字符串，因此替换反斜杠和单引号。
    private static String jsString(String s) {
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled again, e.g. it's becomes 'it\'s'.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private void showWelcome() {
        welcome = new WelcomeView(this);
        ((ViewGroup) findViewById(android.R.id.content))
                .addView(welcome, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        welcomeShownAt = System.currentTimeMillis();
        setBarsStyle(true);
        welcome.playIntro();

        // 页面加载完成后关闭欢迎页。
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                dismissWelcome();
            }
        });
        handler.postDelayed(this::dismissWelcome, 8000); // 安全兜底
    }

    private void dismissWelcome() {
        if (welcome == null) return;
        // Example: a load 500ms after showing leaves 1100ms, so the call reschedules itself; the
        // 8000ms fallback always finds a negative remainder and proceeds.
        long remaining = 1600 - (System.currentTimeMillis() - welcomeShownAt); // 至少展示一段时间
        if (remaining > 0) {
            handler.postDelayed(this::dismissWelcome, remaining);
            return;
        }
        // Clearing the field before animating keeps a second caller (the load listener or the
        // timeout) from starting another fade.
        final WelcomeView w = welcome;
        welcome = null;
        setBarsStyle(false); // 露出首页，切回正文区浅色系统栏
        // The view stays attached and clickable during the 350ms fade and is removed from its
        // parent only when the fade ends.
        w.animate().alpha(0f).setDuration(350).withEndAction(() -> ((ViewGroup) w.getParent()).removeView(w)).start();
    }

    // 欢迎页 → 深色背景、浅色图标；加载完成 → 白色背景、深色图标。
    private void setBarsStyle(boolean dark) {
        View decor = getWindow().getDecorView();
        decor.setBackgroundColor(dark ? BAR_BG_WELCOME : Color.WHITE);
        // A light appearance means dark icons, so passing !dark gives light icons on the dark
        // welcome background.
        WindowInsetsControllerCompat ctl = WindowCompat.getInsetsController(getWindow(), decor);
        ctl.setAppearanceLightStatusBars(!dark);
        ctl.setAppearanceLightNavigationBars(!dark);
    }
}
