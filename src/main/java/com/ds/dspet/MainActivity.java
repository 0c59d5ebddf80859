package com.ds.dspet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONObject;

/** 启动页：全屏 WebView 菜单（menu.html），经 MenuBridge 以 "DS" 和原生交互。 */
public class MainActivity extends Activity {

    /** 菜单里各面板按钮的 tab 与标题，下标即 openPanel 的编号 */
    private static final String[][] PANELS = {
            {"soul", "人设"}, {"sign", "签到"}, {"achv", "成就"}, {"style", "风格"},
            {"share", "分享"}, {"memory", "记忆"}, {"packs", "资源包"},
    };

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // migrate 必须最先跑，见它的注释
        Prefs.migrate(this);
        Prefs.migrate13(this);
        Prefs.migrate131(this);
        Prefs.migrate149(this);
        Prefs.migrate22(this);
        NetTime.syncAsync(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new MenuBridge(this), "DS");
        web.loadUrl("file:///android_asset/menu.html");
        setContentView(web);
    }

    String menuStateJson() {
        return stateJson(PetService.running);
    }

    /** 服务的起停是异步的，切换后直接给出新的开关状态 */
    private String stateJson(boolean petOn) {
        try {
            JSONObject o = new JSONObject();
            o.put("petOn", petOn);
            o.put("theme", Prefs.getTheme(this));
            o.put("name", Prefs.getSoulName(this));
            o.put("days", Prefs.getCompanionDays(this));
            o.put("level", Prefs.getAffectionLevel(this));
            o.put("chatOn", Prefs.isChatOn(this));
            o.put("official", SignGuard.isOfficial(this));
            return o.toString();
        } catch (Throwable t) {
            return "{}";
        }
    }

    void togglePetFromMenu() {
        Intent svc = new Intent(this, PetService.class);
        boolean on = !PetService.running;
        if (!on) {
            stopService(svc);
            Prefs.setUserStopped(this, true);
        } else if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        } else {
            startForegroundService(svc);
            Prefs.setUserStopped(this, false);
        }
        refreshMenu(on);
    }

    void setThemeFromMenu(int id) {
        Prefs.setTheme(this, id);
        refreshMenu(PetService.running);
    }

    void openProFromMenu() {
        StudioPanel.show(this, "pro", "高级版");
    }

    void openPanelFromMenu(int which) {
        if (which < 0 || which >= PANELS.length) return;
        StudioPanel.show(this, PANELS[which][0], PANELS[which][1]);
    }

    void menuEval(String js) {
        web.evaluateJavascript(js, null);
    }

    /** 把最新状态推给菜单页重画 */
    private void refreshMenu(boolean petOn) {
        menuEval("window.__menuState && window.__menuState(" + stateJson(petOn) + ")");
    }
}
