/*
 * Stand-in for the system's side of the screen-capture consent, which Robolectric lacks: the
 * result that the consent dialog hands back when the user taps Allow. It carries a projection
 * token, as MediaProjectionManager.getMediaProjection reads it; the token keeps the projection's
 * callbacks and tells them when it is stopped, and starts one projection only, as the system's
 * does from Android 14. It captures nothing.
 */
package androidsystem;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ScreenCaptureConsent {
    private static final String PROJECTION = "android.media.projection.IMediaProjection";
    private static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    /**
     * The data Intent of the consent's RESULT_OK.
     */
    public static Intent allow() throws ClassNotFoundException {
        final Binder token = new Binder();
        final List<Object> callbacks = new ArrayList<>();
        final boolean[] started = {false};
        Class<?> projection = Class.forName(PROJECTION);
        Object impl = Proxy.newProxyInstance(projection.getClassLoader(), new Class<?>[]{projection},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return token;
                        case "start":
                            if (started[0]) {
                                throw new SecurityException("This consent's token has started a projection already");
                            }
                            started[0] = true;
                            callbacks.add(args[0]);
                            return null;
                        case "registerCallback":
                            callbacks.add(args[0]);
                            return null;
                        case "unregisterCallback":
                            callbacks.remove(args[0]);
                            return null;
                        case "stop":
                            for (Object callback : new ArrayList<>(callbacks)) {
                                Method onStop = callback.getClass().getMethod("onStop");
                                onStop.setAccessible(true);
                                onStop.invoke(callback);
                            }
                            return null;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        case "isValid":
                        case "canProjectVideo":
                            return true;
                        // Every other method answers false, zero or null here, not what the
                        // system's projection would return.
                        default:
                            Class<?> type = method.getReturnType();
                            if (type == boolean.class) {
                                return false;
                            }
                            return type.isPrimitive() && type != void.class ? 0 : null;
                    }
                });
        token.attachInterface((IInterface) impl, PROJECTION);

        Bundle extras = new Bundle();
        extras.putBinder(EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }
}
