package com.Alberex.MusicDJButuhKasihSayangRomantis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as Android would: starts the services the app starts, connects
 * the ones it binds to real instances, delivers what is posted, and opens the activities the app
 * starts. Used by the start runner and the tests.
 */
public final class AppDriver {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so each service class has one instance shared by binds and starts.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Rises across all starts, so each onStartCommand gets a new id, as on a device.
     */
    private int startId;

    public AppDriver() {
        // Android points java.io.tmpdir at the app's cache folder when the process starts.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
    }

    /** Every service of the manifest that gives a binder answers bindService with it. */
    public AppDriver bindAll() throws Exception {
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        // services is null when the manifest declares none.
        for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
            ComponentName name = new ComponentName(app, info.name);
            // onBind runs once, here, and the binder it returns answers every later bindService
            // for that service.
            IBinder binder = service(name).onBind(new Intent().setComponent(name));
            if (binder != null) {
                // Services whose onBind returns null are not registered for binding.
                shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            }
        }
        return this;
    }

    /** The one running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(ComponentName name) throws Exception {
        Service service = services.get(name.getClassName());
        if (service == null) {
            // A component class that is not on the classpath throws ClassNotFoundException.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
            // onCreate runs only once per class, before the instance is stored.
            service = Robolectric.buildService(type, new Intent().setComponent(name)).create().get();
            services.put(name.getClassName(), service);
        }
        return (T) service;
    }

    /** Delivers posted work and started services until the condition holds or time runs out. */
    public boolean pump(long maxMillis, BooleanSupplier until) throws Exception {
        // A wall-clock deadline; the body runs at least once, so a maxMillis of 0 still pumps one
        // pass.
        long end = System.currentTimeMillis() + maxMillis;
        do {
            // Moves the main looper's clock 10 ms ahead and runs whatever falls due, delayed posts
            // included.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent started;
            // Drains every started service, including those started by commands delivered in this
            // same pass.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                service(started.getComponent()).onStartCommand(started, 0, ++startId);
            }
            if (until.getAsBoolean()) {
                return true;
            }
            // Real time, so background threads can make progress between passes.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Lets pending work settle for the given time. */
    public void settle(long millis) throws Exception {
        // A condition that never holds keeps pump running for the whole time.
        pump(millis, () -> false);
    }

    /** Starts an activity as Android does for the intent, through create, start, resume. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the activity that the app last asked to start. */
    public <T extends Activity> T openStarted() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Each call consumes one started intent; gives null when none is left.
        return intent == null ? null : open(intent);
    }

    /** The launcher activity, resolved from the manifest as the home screen resolves it. */
    public <T extends Activity> T launch() throws Exception {
        // Without a launcher activity in the manifest the intent is null, and open throws
        // NullPointerException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(intent);
    }

    /** Taps a row of the first list on screen. */
    public void tapRow(Activity activity, int position) {
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        // Measured and laid out at 1080 by 1920 so the adapter binds rows; an unlaid list has no
        // view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.scrollToPosition(position);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    public static <V extends View> V find(View view, Class<V> type) {
        // Depth-first in child order, the view itself first, so the first match found is returned.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the screen shows: title, texts, list rows and button states, one line each. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("[" + activity.getTitle() + "]\n");
        describe(activity.getWindow().getDecorView(), "", out);
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        // Views that are not visible are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a positive id print no name.
        String id = view.getId() > 0 ? idName(view) : "";
        if (view instanceof RecyclerView) {
            out.append(indent).append("list ").append(id).append(": ")
                    .append(((RecyclerView) view).getAdapter() == null ? 0
                            : ((RecyclerView) view).getAdapter().getItemCount()).append(" rows\n");
            // Rows of a list print one level deeper.
            indent += "  ";
        } else if (view instanceof ImageButton) {
            out.append(indent).append("button ").append(id).append(view.isEnabled() ? "" : " (disabled)")
                    .append(view.isSelected() ? " (selected)" : "").append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(view.isClickable() ? "button " : "").append(id.isEmpty() ? "" : id + ": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent, out);
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
