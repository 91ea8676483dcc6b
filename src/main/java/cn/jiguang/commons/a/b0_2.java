package cn.jiguang.commons.a;

import android.location.LocationManager;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/** One current-location request (API 30+). */
public final class b0_2 {
    private b0_2() {
    }

    public static void f(LocationManager manager, String provider, Executor executor, Consumer consumer) {
        manager.getCurrentLocation(provider, null, executor, consumer);
    }
}
