/*
 * Starts the app the way the launcher does, through Host.launch, then checks two results of that
 * start: the shell's WebView was last asked to load the site's root URL, and a WelcomeView sits
 * topmost over the content.
 */
package cn.belsato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsTheShellOnTheSiteWithTheWelcomeOnTop() throws Exception {
        MainActivity activity = Host.launch();

        assertEquals("https://main-site.example", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof WelcomeView);
    }
}
