package com.daltanor.audiocompanion.ui.dashboard;

import com.daltanor.commonbluetooth.base.BaseView;

/**
 * Battery levels, one per device (left earbud first). Java, so that views may take the array as
 * nullable or not.
 */
public interface BatteryView extends BaseView {
    void onBatteryUpdate(int[] batteries);

    void onBatteryCharging(int[] batteries);
}
