package com.ds.dspet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsMenuWithBridge() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView sw = shadowOf(web);
        assertEquals("file:///android_asset/menu.html", sw.getLastLoadedUrl());
        MenuBridge ds = (MenuBridge) sw.getJavascriptInterface("DS");
        JSONObject st = new JSONObject(ds.getState());
        assertFalse(st.getBoolean("petOn"));
        assertEquals("小鲸", st.getString("name"));
        assertEquals(1, st.getInt("days"));
        assertFalse(st.getBoolean("official"));
        assertTrue(act.getAssets().open("menu.html").read() > 0);
    }
}
