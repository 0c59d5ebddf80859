/*
 * Builds centered dialogs with no title bar and a dimmed backdrop, adding a real background blur
 * where the window manager reports cross-window blur as enabled. It also supplies the gradient
 * card face and its top highlight. create() stores in the static blurOk whether blur was applied,
 * and cardBg() reads that flag, so create() must run before cardBg() for the card's opacity to
 * match the dialog.
 */
package com.ds.dspet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** 毛玻璃弹窗基座。Android 12+ 用系统级真模糊，旧版本降级成半透明渐变面。 */
public class GlassDialog {

    /**
     * Reflects only the most recent create() call, because each call resets it.
     */
    private static boolean blurOk;

    public static boolean isBlurOk() {
        return blurOk;
    }

    public static Dialog create(Context ctx, View content) {
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        Window w = dialog.getWindow();
        // Without a window the dialog is returned unstyled, and blurOk keeps its previous value
        // because the reset below is never reached.
        if (w == null) return dialog;
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setDimAmount(0.28f);
        w.setGravity(Gravity.CENTER);

        blurOk = false;
        // Background blur exists only from Android 12 (API level S). Any exception here is
        // ignored, and the dialog still shows with the dim alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                blurOk = wm != null && wm.isCrossWindowBlurEnabled();
                if (blurOk) {
                    w.setBackgroundBlurRadius(90);
                }
            } catch (Throwable ignored) {}
        }
        return dialog;
    }

    /** 卡片底：有真模糊时用更透的渐变面，没有真模糊用更实的半透面 */
    public static GradientDrawable cardBg(int radiusDp, float dm, boolean dark) {
        int top, bot, stroke;
        if (dark) {
            // The top byte of each ARGB value is its alpha. The blur variants use lower alpha so
            // the blurred backdrop shows through; the others are nearly opaque.
            top = blurOk ? 0xD91C2438 : 0xFA1C2438;
            bot = blurOk ? 0xCC141B2C : 0xF7141B2C;
            stroke = 0x55FFFFFF;
        } else {
            top = blurOk ? 0xE6FFFFFF : 0xFBFFFFFF;
            bot = blurOk ? 0xD9EEF6FF : 0xF6F2F7FF;
            stroke = 0xCCFFFFFF;
        }
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{top, bot});
        g.setCornerRadius(radiusDp * dm);
        // The stroke is 1.2 dp truncated to whole pixels, with a minimum of 1: density 1.0 gives 1
        // px and 3.0 gives 3 px.
        g.setStroke(Math.max(1, (int)(1.2f * dm)), stroke);
        return g;
    }

    /** 顶部高光面板，叠在卡片上面模拟玻璃折光 */
    public static GradientDrawable sheen(int radiusDp, float dm) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x40FFFFFF, 0x00FFFFFF});
        // Use the same radiusDp as the card so that the highlight's corners line up with the
        // card's.
        g.setCornerRadius(radiusDp * dm);
        return g;
    }
}
