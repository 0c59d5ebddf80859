/*
 * Shows a full-screen translucent dialog holding a rounded panel with a title row and a WebView,
 * which loads the bundled studio.html page for one tab. show() builds the views, registers a
 * JavaScript interface named "DS" and stores the WebView in a static weak reference. jsCall uses
 * that reference to run script in the most recently shown panel until its dialog is dismissed. The
 * WebView's height is recomputed after layout and after page load, so it fits the screen but
 * shrinks to short content.
 */
package com.ds.dspet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * 设计面板：以 Dialog 浮层显示单个 tab 的 WebView 页面，透明背景。
 * JS ↔ Java 通过 "DS" 的 addJavascriptInterface 共享控制。
 */
public class StudioPanel {

    /**
     * Holds only the newest panel's WebView. It is weak so a dismissed dialog's view can be
     * collected, and the dismiss listener resets it.
     */
    private static WeakReference<WebView> sWebRef = new WeakReference<>(null);

    /**
     * Null or empty script, or no live panel, does nothing. Evaluation is posted to the WebView's
     * thread, so callers on any thread can use it. Posting and evaluation errors are swallowed,
     * and the result callback is null, so no value comes back.
     */
    public static void jsCall(String js) {
        if (js == null || js.isEmpty()) return;
        WebView w = sWebRef.get(); if (w == null) return;
        try { w.post(new Runnable() { public void run() {
            try { w.evaluateJavascript(js, null); } catch (Throwable ignored) {}
        }}); } catch (Throwable ignored) {}
    }

    public static void show(final Activity act, String tab, String title) {
        // With the translucent no-title theme, the window background set below acts as a dimming
        // scrim over the activity.
        final Dialog dialog = new Dialog(act, android.R.style.Theme_Translucent_NoTitleBar);
        Window win = dialog.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(0x59000000)); // 35% 黑
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Android 12+ 背景模糊
            try {
                // Blur-behind exists only from API level S. Older devices get just the dim
                // background, and any failure here is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    WindowManager.LayoutParams lp = win.getAttributes();
                    lp.setBlurBehindRadius(dp(act, 24));
                    win.setAttributes(lp);
                    win.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                }
            } catch (Throwable ignored) {}
        }

        final FrameLayout outer = new FrameLayout(act);
        // Tapping the dimmed area around the panel dismisses the dialog.
        outer.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dialog.dismiss(); } });

        // 面板：半透明白 + 大圆角
        final LinearLayout panel = new LinearLayout(act);
        panel.setOrientation(LinearLayout.VERTICAL);
        final int pad = dp(act, 4);
        panel.setPadding(pad, pad, pad, pad);
        GradientDrawable pbg = new GradientDrawable();
        pbg.setColor(0xF2FFFFFF); // 95% 白
        pbg.setCornerRadius(dp(act, 28));
        pbg.setStroke(dp(act, 1), 0x80FFFFFF);
        panel.setBackground(pbg);
        panel.setElevation(dp(act, 20));
        panel.setClickable(true); // 拦截点击，避免穿透到外层关闭
        // Clipping to the outline makes child content follow the 28dp rounded corners of the
        // background drawable.
        panel.setClipToOutline(true);

        // 标题栏
        final LinearLayout header = new LinearLayout(act);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(act, 18), dp(act, 10), dp(act, 10), dp(act, 4));
        TextView t = new TextView(act);
        t.setText(title);
        t.setTextSize(16.5f);
        t.setTextColor(0xFF2B3852);
        t.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 gives the title all the space left of the fixed 32dp close
        // button.
        header.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(act);
        close.setText("✕");
        close.setTextSize(15);
        close.setTextColor(0xFF2B3852);
        close.setGravity(Gravity.CENTER);
        GradientDrawable cbg = new GradientDrawable();
        cbg.setShape(GradientDrawable.OVAL);
        cbg.setColor(0x1A000000);
        close.setBackground(cbg);
        close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dialog.dismiss(); } });
        header.addView(close, new LinearLayout.LayoutParams(dp(act, 32), dp(act, 32)));
        panel.addView(header);

        // WebView
        final WebView web = new WebView(act);
        // Replaces any earlier panel's reference, so jsCall always targets the WebView created
        // last.
        sWebRef = new WeakReference<WebView>(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // LOAD_NO_CACHE makes each show load the asset page fresh.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        // 圆角裁剪
        final int webRadius = dp(act, 24);
        // The outline reads the view size each time it is computed, so the 24dp rounding follows
        // whatever height fit later sets.
        web.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), webRadius);
            }
        });
        web.setClipToOutline(true);
        // The bridge gets both the activity and this WebView, and page scripts reach it as the
        // global DS.
        web.addJavascriptInterface(new StudioBridge(act, web), "DS");

        // 把 H5 的 console.* 桥到 logcat
        web.setWebChromeClient(new WebChromeClient() {
            // Every console message is logged at error level whatever its own level, with level,
            // source and line. Returning true marks it as handled.
            @Override public boolean onConsoleMessage(ConsoleMessage cm) {
                try {
                    String lvl = String.valueOf(cm.messageLevel());
                    int ln = cm.lineNumber();
                    String src = cm.sourceId() == null ? "" : cm.sourceId();
                    String msg = "[JS " + lvl + "] " + cm.message() + " @" + src + ":" + ln;
                    Log.e("DSPetStudio", msg);
                } catch (Throwable ignored) {}
                return true;
            }
        });
        // 360dp is only the starting height until fit runs.
        panel.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(act, 360)));

        final int gap = dp(act, 56);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The same 56dp gap is subtracted twice in fit's available-height calculation.
        flp.setMargins(dp(act, 14), gap, dp(act, 14), gap);
        flp.gravity = Gravity.CENTER;
        outer.addView(panel, flp);

        // 动态调整 WebView 高度：不超过可用屏幕高度，内容短就贴内容长度
        final Runnable fit = new Runnable() { public void run() {
            final int total = outer.getHeight();
            // Before the first layout the outer height is 0, so fit exits and relies on its later
            // scheduled runs.
            if (total <= 0) return;
            int hh = header.getHeight() > 0 ? header.getHeight() : dp(act, 46);
            // Example at density 2.0 with total 2000px and the header not yet measured: 2000 − 224
            // − 92 − 16 − 16 = 1652px available.
            int avail = total - gap * 2 - hh - pad * 2 - dp(act, 8);
            if (avail < dp(act, 180)) avail = dp(act, 180);
            int finalH = avail;
            // 尝试用 webview contentHeight 缩到实际内容高度（减少空白）
            try {
                float scale = web.getScale();
                // Content height is in CSS pixels and is scaled to view pixels. It is used only
                // between 60dp and avail, so a page still reporting 0 keeps the full height and
                // tall content is capped.
                int ch = Math.round(web.getContentHeight() * scale);
                if (ch > dp(act, 60) && ch < avail) finalH = ch;
            } catch (Throwable ignored) {}
            ViewGroup.LayoutParams lp = web.getLayoutParams();
            // Layout is requested only when the height changes, so repeated runs cost little.
            if (lp != null && lp.height != finalH) {
                lp.height = finalH;
                web.setLayoutParams(lp);
            }
        }};
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                // Running now and again at 260 and 900 ms picks up a content height that settles
                // after onPageFinished.
                v.post(fit);
                v.postDelayed(fit, 260);
                v.postDelayed(fit, 900);
            }
        });

        // The tab value is appended to the query as given, together with single=1.
        web.loadUrl("file:///android_asset/studio.html?tab=" + tab + "&single=1");

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                // The reference is cleared first, if it still names this panel, so that jsCall
                // cannot reach a WebView that is being destroyed.
                if (sWebRef.get() == web) sWebRef = new WeakReference<WebView>(null);
                // The interface is removed before destroy, and errors from either call are
                // ignored.
                try { web.removeJavascriptInterface("DS"); web.destroy(); } catch (Throwable ignored) {}
            }
        });
        dialog.setContentView(outer);
        dialog.show();
        // Runs after the first layout and again at 400 ms, since outer has no height until it is
        // measured.
        outer.post(fit);
        outer.postDelayed(fit, 400);
    }

    private static int dp(Activity a, int dp) {
        // Example: 24dp at density 2.75 rounds to 66px.
        return Math.round(dp * a.getResources().getDisplayMetrics().density);
    }
}
