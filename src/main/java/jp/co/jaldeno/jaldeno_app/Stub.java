/*
 * Process-wide slots that SplashActivity and StartupActivity fill in onCreate.
 */
package jp.co.jaldeno.jaldeno_app;

import android.app.Activity;
import android.os.Handler;

/**
 * 現在のActivityとメインスレッド用のHandlerを保持する。
 */
public class Stub {
    public static Activity myApp;
    public static Handler mHandler;
}
