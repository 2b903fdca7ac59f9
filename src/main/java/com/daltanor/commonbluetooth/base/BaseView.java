package com.daltanor.commonbluetooth.base;

import android.content.Context;

/**
 * What every presenter's view offers. Java, so that views override {@code getContext()} as a
 * function while presenters read it as {@code view()!!.context}.
 */
public interface BaseView {
    Context getContext();
}
