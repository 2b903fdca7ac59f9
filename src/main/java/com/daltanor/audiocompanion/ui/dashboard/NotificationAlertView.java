package com.daltanor.audiocompanion.ui.dashboard;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

import com.daltanor.commonbluetooth.base.BaseView;

/**
 * Java, so that the view overrides {@code getThisParent()} while the presenter reads
 * {@code thisParent}.
 */
public interface NotificationAlertView extends BaseView {
    FragmentManager useFragmentManager();

    /** The activity that starts the settings screens for a result. */
    Activity getThisParent();
}
