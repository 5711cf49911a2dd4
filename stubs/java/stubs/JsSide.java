// Stand-in for the JS side of the React Native bridge: the CatalystInstance that a ReactContext talks to
// (a java.lang.reflect.Proxy, no JS engine). Its three message queues (UI, native modules, JS) all run on
// the main looper; getJSModule hands out a recorder of the JS module, whose
// RCTDeviceEventEmitter.emit(name, data) prints and keeps each event that native code sends to JS.
package stubs;

import android.os.Handler;
import android.os.Looper;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

public final class JsSide {
    /** One event emitted to JS: its name and its data as JS would see it. */
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return "event " + name + " " + JsResult.show(data);
        }
    }

    public final List<Event> events = new CopyOnWriteArrayList<>();

    private JsSide() {}

    /** Attaches a new JS side to the context, as the bridge does once its instance is up. */
    public static JsSide attach(ReactContext context) {
        JsSide js = new JsSide();
        context.initializeWithInstance(proxy(CatalystInstance.class, (method, args) -> {
            switch (method.getName()) {
                case "getReactQueueConfiguration":
                    MessageQueueThread main = js.mainQueue();
                    return proxy(ReactQueueConfiguration.class, (m, a) -> m.getReturnType() == MessageQueueThread.class ? main : null);
                case "getJSModule":
                    Class<?> module = (Class<?>) args[0];
                    return proxy(module, (m, a) -> {
                        if (m.getName().equals("emit") && a != null && a.length == 2) js.emitted((String) a[0], a[1]);
                        return null;
                    });
                default:
                    return null;
            }
        }));
        return js;
    }

    private void emitted(String name, Object data) {
        Event event = new Event(name, data);
        events.add(event);
        System.out.println(event);
    }

    private MessageQueueThread mainQueue() {
        Handler handler = new Handler(Looper.getMainLooper());
        return proxy(MessageQueueThread.class, (method, args) -> {
            switch (method.getName()) {
                case "runOnQueue":
                    return handler.post((Runnable) args[0]);
                case "callOnQueue":
                    FutureTask<?> task = new FutureTask<>((java.util.concurrent.Callable<?>) args[0]);
                    handler.post(task);
                    return task;
                case "isOnThread":
                    return Looper.myLooper() == Looper.getMainLooper();
                case "isIdle":
                    return true;
                default:
                    return null;
            }
        });
    }

    private interface Answer {
        Object answer(Method method, Object[] args) throws Exception;
    }

    /** A proxy of the interface whose unanswered methods return their type's default value. */
    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? self == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(self) : type.getSimpleName() + " stand-in";
            }
            Object value = answer.answer(method, args);
            Class<?> r = method.getReturnType();
            if (value != null || !r.isPrimitive() || r == void.class) return value;
            return r == boolean.class ? false : r == long.class ? 0L : r == double.class ? 0.0 : r == float.class ? 0f : 0;
        }));
    }
}
