package com.daltanor.commonbluetooth.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of every presenter. The hosting BaseActivity forwards its lifecycle to the hooks below; each
 * hook does nothing here, so subclasses override only what they need.
 */
public abstract class BasePresenter<V extends BaseView> {

    /**
     * One thread for every presenter, so device writes and queries run one after another in the
     * order they were issued.
     */
    public static final ExecutorService singleThreadExectuor = Executors.newSingleThreadExecutor();

    private static HandlerThread delayedThread;

    private final WeakReference<V> view;
    private final Context context;

    /**
     * Runs posted work on a background thread, not on the caller's.
     */
    protected final Handler delayedHandler;

    public BasePresenter(V view) {
        this.view = new WeakReference<>(view);
        this.context = view.getContext().getApplicationContext();
        this.delayedHandler = new Handler(delayedLooper());
    }

    private static synchronized android.os.Looper delayedLooper() {
        if (delayedThread == null) {
            delayedThread = new HandlerThread("presenter-delayed");
            delayedThread.start();
        }
        return delayedThread.getLooper();
    }

    /**
     * The view, or null once it is gone.
     */
    public V view() {
        return view.get();
    }

    public Context getContext() {
        return context;
    }

    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Once per activity creation, before the first onResume. */
    public void onInit(Intent intent) {
    }

    /** Once per launch: only when the activity is not being recreated from saved state. */
    public void optionalOnCreate(Intent intent) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
        view.clear();
    }
}
