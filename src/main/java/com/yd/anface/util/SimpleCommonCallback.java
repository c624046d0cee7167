/*
 * Implements every xUtils CommonCallback method as a no-op, so subclasses override only the ones
 * they need.
 */
package com.yd.anface.util;

import org.xutils.common.Callback;

public class SimpleCommonCallback<T> implements Callback.CommonCallback<T> {

    @Override
    public void onSuccess(T result) {}

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {}

    @Override
    public void onCancelled(Callback.CancelledException cex) {}

    @Override
    public void onFinished() {}
}
