// Stand-in for the JPush client SDK (no registry serves it): only the members the app calls.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the JPush SDK's common service, which the app declares (as a subclass) so the SDK
 * can run in the app's process. The stand-in needs no binding: push state lives in JPushInterface.
 */
public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
