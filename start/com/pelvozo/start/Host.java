package com.pelvozo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvozo.game.MyFirebaseMessagingService;
import com.sf.sdk.SFPlatform;
import com.sf.server.SdkServer;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The host's part of the app (what Android and the engine do): it launches the app from its launcher
 * intent, starts each activity the app starts, and runs the commands read from standard input, one per line:
 * <pre>
 * call CLASS METHOD [ARG...]   a static method (any visibility) as the engine's script bridge calls it
 *                              (arguments are JSON values: string, int, float, boolean)
 * sdk METHOD [ARG...]          SFPlatform.getInstance().METHOD as the game calls it (Activity arguments are the
 *                              current activity, listeners print what they are given, a JSON object fills a
 *                              Map or a data class through its setters)
 * wait MS                      let the app run for MS milliseconds
 * click ID_NAME [N]            click the view with that id in the top dialog or activity (its N-th link)
 * type ID_NAME TEXT            type TEXT into the EditText with that id
 * push JSON                    deliver a push message (its data as a JSON object) as Play services would
 * broadcast JSON               send the app's analytics broadcast with these extras (ints stay ints)
 * token TOKEN                  hand the messaging service a new token as Play services would
 * offline / online             the phone's network goes down (the server stand-in refuses connections) / comes back
 * result OK|CANCELED           the screen last started without a component (e.g. Google sign-in) returns its result
 * </pre>
 * Leading "offline" and "call com.sf.server.SdkServer ..." lines take effect before the app starts.
 * It prints every string sent to the script side, every toast, vibration and notification, each dialog shown with its
 * texts, each activity started, and each listener result and returned value.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    private static final String END = "\u0000end";
    private final BlockingDeque<String> input = new LinkedBlockingDeque<>();
    private final Set<Dialog> seenDialogs = new HashSet<>();
    private final Set<Notification> seenNotifications = new HashSet<>();
    private final List<Activity> activities = new ArrayList<>();
    private int toasts;
    private Intent lastIntent;
    private long lastOutput = System.currentTimeMillis();
    private MyFirebaseMessagingService service;

    @Test
    public void run() throws Exception {
        SdkServer.start(RuntimeEnvironment.getApplication());
        Cocos2dxJavascriptJavaBridge.setHandler(js -> print("[script] " + js));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    input.add(line);
                }
            } catch (Exception ignored) {
            }
            input.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        // The phone is online. Leading "offline" and server lines (call com.sf.server.SdkServer ...) take
        // effect before the app starts.
        Device.setConnected(true);
        String first;
        while ((first = input.poll(300, TimeUnit.MILLISECONDS)) != null && (first.startsWith("#")
                || first.equals("offline") || first.startsWith("call com.sf.server."))) {
            if (!first.startsWith("#")) {
                print("> " + first);
                command(first);
            }
        }
        if (first != null) {
            input.putFirst(first);
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launcher);
        while (true) {
            pump();
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                continue;
            }
            if (line.equals(END)) {
                break;
            }
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                print("> " + line);
                try {
                    command(line.trim());
                } catch (Throwable e) {
                    print("[start] " + line + ": " + (e instanceof InvocationTargetException ? e.getCause() : e));
                }
            }
        }
        // Let what the last command started finish: stop once nothing was printed for two seconds.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() - lastOutput < 2000 && System.currentTimeMillis() < deadline) {
            pump();
            Thread.sleep(50);
        }
        print("[start] end");
    }

    private void command(String line) throws Exception {
        String[] parts = line.split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "call": {
                String[] head = rest.split(" ", 3);
                Class<?> type = Class.forName(head[0]);
                invoke(type, null, head[1], head.length > 2 ? values(head[2]) : new JSONArray());
                break;
            }
            case "sdk": {
                String[] head = rest.split(" ", 2);
                invoke(SFPlatform.class, SFPlatform.getInstance(), head[0], head.length > 1 ? values(head[1]) : new JSONArray());
                break;
            }
            case "online":
                Device.setConnected(true);
                break;
            case "offline":
                Device.setConnected(false);
                break;
            case "wait": {
                // The main looper's clock moves only when told to, so it is moved on with the wait:
                // the app's delayed posts fall due as they would on a phone.
                for (long waited = 0; waited < Long.parseLong(rest.trim()); waited += 20) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    pump();
                    Thread.sleep(20);
                }
                break;
            }
            case "click": {
                // A text with links is clicked on its N-th link (the first if no N), as a tap on the link does.
                String[] args = rest.trim().split(" +");
                View view = find(args[0]);
                Spanned text = view instanceof TextView && ((TextView) view).getText() instanceof Spanned
                        ? (Spanned) ((TextView) view).getText() : null;
                ClickableSpan[] links = text != null ? text.getSpans(0, text.length(), ClickableSpan.class) : null;
                if (links != null && links.length > 0) {
                    Arrays.sort(links, Comparator.comparingInt(text::getSpanStart));
                    links[args.length > 1 ? Integer.parseInt(args[1]) - 1 : 0].onClick(view);
                } else {
                    view.performClick();
                }
                break;
            }
            case "type": {
                String[] args = rest.split(" ", 2);
                ((EditText) find(args[0])).setText(args.length > 1 ? args[1] : "");
                break;
            }
            case "push": {
                Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
                JSONObject data = new JSONObject(rest);
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra(key, data.getString(key));
                }
                messagingService().onStartCommand(intent, 0, 1);
                break;
            }
            case "broadcast": {
                // The app's own broadcast to its analytics receiver (action: package + ".com.sf.sdk.analytics.receiver").
                Intent intent = new Intent(RuntimeEnvironment.getApplication().getPackageName() + ".com.sf.sdk.analytics.receiver");
                JSONObject extras = new JSONObject(rest);
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = extras.get(key);
                    if (value instanceof Integer) intent.putExtra(key, (int) value);
                    else intent.putExtra(key, String.valueOf(value));
                }
                RuntimeEnvironment.getApplication().sendBroadcast(intent);
                break;
            }
            case "result":
                shadowOf(topActivity()).receiveResult(lastIntent, rest.trim().equals("OK") ? Activity.RESULT_OK
                        : Activity.RESULT_CANCELED, rest.trim().equals("OK") ? new Intent() : null);
                break;
            case "token":
                messagingService().onNewToken(rest.trim());
                break;
            default:
                print("[start] unknown command: " + parts[0]);
        }
    }

    private MyFirebaseMessagingService messagingService() {
        if (service == null) {
            service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        }
        return service;
    }

    private static JSONArray values(String text) throws Exception {
        JSONArray values = new JSONArray();
        JSONTokener tokener = new JSONTokener(text.trim());
        while (tokener.more()) {
            values.put(tokener.nextValue());
        }
        return values;
    }

    private void invoke(Class<?> type, Object target, String name, JSONArray args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length()
                    || (target == null) != Modifier.isStatic(method.getModifiers()) || !fits(method, args)) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            Object[] values = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                values[i] = convert(params[i], args.get(i), name);
            }
            method.setAccessible(true);
            Object result = method.invoke(target, values);
            if (method.getReturnType() != void.class) {
                print("[return] " + name + " = " + describe(result));
            }
            return;
        }
        print("[start] no method " + type.getSimpleName() + "." + name + " with " + args.length() + " arguments");
    }

    /** Among overloads with as many parameters: a JSON object is no String, a string no Map. */
    private static boolean fits(Method method, JSONArray args) {
        for (int i = 0; i < args.length(); i++) {
            Class<?> type = method.getParameterTypes()[i];
            Object value = args.opt(i);
            if (value instanceof JSONObject ? type == String.class : value instanceof String && Map.class.isAssignableFrom(type)) {
                return false;
            }
        }
        return true;
    }

    private Object convert(Class<?> type, Object value, String method) throws Exception {
        if (Context.class.isAssignableFrom(type)) {
            return topActivity();
        }
        if (value == JSONObject.NULL) {
            if (type.isInterface()) {
                return listener(type, method);
            }
            return null;
        }
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == long.class || type == Long.class) return ((Number) value).longValue();
        if (type == float.class || type == Float.class) return ((Number) value).floatValue();
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == boolean.class || type == Boolean.class) return value;
        if (type == String.class) return String.valueOf(value);
        if (type == String[].class) {
            JSONArray array = (JSONArray) value;
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) strings[i] = array.getString(i);
            return strings;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            if (Map.class.isAssignableFrom(type)) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, json.get(key));
                }
                return map;
            }
            // A data class built through its nested Builder is filled through the builder's setters.
            Class<?> builder = Arrays.stream(type.getClasses()).filter(c -> c.getSimpleName().equals("Builder")).findFirst().orElse(null);
            Object bean = (builder != null ? builder : type).getDeclaredConstructor().newInstance();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                for (Method m : bean.getClass().getMethods()) {
                    if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                        m.invoke(bean, convert(m.getParameterTypes()[0], json.get(key), method));
                        break;
                    }
                }
            }
            return builder != null ? builder.getMethod("build").invoke(bean) : bean;
        }
        return value;
    }

    /** A listener that prints each result it is given ("null" in a command line stands for one). */
    private Object listener(Class<?> type, String method) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode")
                        ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            StringBuilder text = new StringBuilder("[listener] " + method + " → " + type.getSimpleName() + "." + m.getName() + "(");
            for (int i = 0; args != null && i < args.length; i++) {
                text.append(i > 0 ? ", " : "").append(describe(args[i]));
            }
            print(text.append(")").toString());
            return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }

    private static String describe(Object value) {
        if (value == null) return "null";
        if (value.getClass().isArray()) return Arrays.deepToString(new Object[]{value});
        for (String name : new String[]{"toJSONObject", "toJson"}) {
            try {
                return value.getClass().getSimpleName() + value.getClass().getMethod(name).invoke(value);
            } catch (Exception ignored) {
            }
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Host::describe).collect(Collectors.joining(", ", "[", "]"));
        }
        if (!value.getClass().getName().startsWith("java.") && isObjectToString(value)) {
            // A result without a JSON form or a toString of its own: its fields.
            Map<String, Object> fields = new LinkedHashMap<>();
            for (Field field : value.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.trySetAccessible()) {
                    try {
                        fields.put(field.getName(), field.get(value));
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }
            return value.getClass().getSimpleName() + fields;
        }
        return String.valueOf(value);
    }

    private static boolean isObjectToString(Object value) {
        try {
            return value.getClass().getMethod("toString").getDeclaringClass() == Object.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private void launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            print("[activity] start " + type.getName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller.get());
        } catch (Throwable e) {
            print("[start] could not start " + intent + ": " + e);
            e.printStackTrace(System.out);
        }
    }

    private Activity topActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing() && !activities.get(i).isDestroyed()) {
                return activities.get(i);
            }
        }
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    private View find(String idName) {
        Context context = RuntimeEnvironment.getApplication();
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        roots.add(topActivity().getWindow().getDecorView());
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        for (View root : roots) {
            View view = root.findViewById(id);
            if (view != null) return view;
        }
        throw new IllegalArgumentException("no view " + idName + " is shown");
    }

    /** Runs what is due on the main looper, then prints what the app showed meanwhile. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null) {
                launch(started);
            } else {
                lastIntent = started;
                String[] permissions = started.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                print("[intent] " + started + (started.getData() != null ? " " + started.getData() : "")
                        + (permissions != null ? " " + Arrays.toString(permissions) : ""));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        if (shadowOf(vibrator).isVibrating()) {
            print("[vibrate] " + shadowOf(vibrator).getMilliseconds() + " ms");
            ShadowVibrator.reset();
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (seenDialogs.add(dialog) && dialog.isShowing()) {
                print("[dialog] " + dialog.getClass().getSimpleName() + " " + texts(dialog));
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (seenNotifications.add(n)) {
                Intent tap = n.contentIntent != null ? shadowOf(n.contentIntent).getSavedIntent() : null;
                print("[notification] channel=" + n.getChannelId() + " icon=" + app.getResources().getResourceName(n.getSmallIcon().getResId())
                        + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " picture=" + (n.getLargeIcon() != null) + " tap=" + tap + (tap != null ? " " + tap.getExtras() : ""));
            }
        }
    }

    /** The texts a dialog shows, in view order. */
    public static List<String> texts(Dialog dialog) {
        List<String> out = new ArrayList<>();
        texts(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private synchronized void print(String text) {
        lastOutput = System.currentTimeMillis();
        System.out.println(text);
        System.out.flush();
    }
}
