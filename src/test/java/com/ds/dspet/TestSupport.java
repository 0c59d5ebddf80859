package com.ds.dspet;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ds.stubs.StubServer;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowLooper;

/** Shared by the tests: the stand-ins, waiting on worker threads, finding views by their text. */
final class TestSupport {
    private TestSupport() {}

    static void stubs() throws Exception {
        StubServer.start();
    }

    /** Runs the main looper until cond holds, for at most 15 s of real time. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // The condition is tested after each drain, so results that worker threads posted to
            // the main thread are seen.
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // One last check after the deadline; if it fails, the test fails.
        assertTrue("timed out waiting", cond.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Predicate<View> p) {
        if (p.test(root)) return (T) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), p);
                if (v != null) return (T) v;
            }
        }
        return null;
    }

    static <T extends View> T byText(View root, String text) {
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }
}
