/*
 * Runs the app's activities through Robolectric controllers of its own and moves the main looper
 * forward in 20 ms steps of real time, starting each activity the app launches and ending each one
 * it finishes.
 */
package com.alvara.jiahemachine.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android host around the app under Robolectric: it grants the runtime
 * permissions as the person at the cabinet would, starts the activities the app asks for, ends the
 * ones it finishes, and runs the main looper in step with real time, so that replies from other
 * threads (serial, HTTP, MQTT) arrive while the app's own timers run.
 */
public class Host {
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    public Host() {
        // Robolectric gives each test its own external storage folder, while FileProvider keeps the
        // roots it resolved in a static cache: each test starts with the roots of its own folder,
        // as on a device whose storage stays where it is.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }
    private final List<Intent> started = new ArrayList<>();

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The person tapping "allow" on every runtime permission the app asks for. */
    public void grantPermissions() {
        // Only these three permissions are granted, all before the app asks, so no prompt ever
        // appears; on a device the person's answer to each prompt decides.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    public <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app(), cls));
    }

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        running.add(c);
        return c.get();
    }

    /** The activity on top, or null once every activity has finished. */
    public Activity current() {
        return running.isEmpty() ? null : running.get(running.size() - 1).get();
    }

    /** Runs the main looper for ms of real time in small steps, starting what the app starts. */
    public void run(long ms) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            follow();
        }
    }

    /** Runs until the top activity is of the given class, for at most ms; returns it or null. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T runUntil(Class<T> cls, long ms) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            if (cls.isInstance(current())) {
                return (T) current();
            }
            run(100);
        }
        return cls.isInstance(current()) ? (T) current() : null;
    }

    /** Every intent the app started since this Host was made (screens, the installer...), oldest first. */
    public List<Intent> started() {
        return new ArrayList<>(started);
    }

    /** Runs until cond holds, for at most ms; returns whether it holds. */
    public boolean runUntil(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + ms;
        while (!cond.getAsBoolean() && SystemClock.uptimeMillis() < end) {
            run(50);
        }
        return cond.getAsBoolean();
    }

    private void follow() {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            started.add(next);
            // Android resolves an intent with no component to a matching activity, or throws
            // ActivityNotFoundException; here such an intent is only recorded.
            if (next.getComponent() == null) {
                continue;
            }
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                Activity top = current();
                if (top != null) {
                    // Android stops the old activity only after the new one has resumed; here it
                    // is paused and stopped first, and launch modes and intent flags are ignored.
                    running.get(running.size() - 1).pause().stop();
                }
                start(cls, next);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = running.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = running.get(i);
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                running.remove(i);
                // Android restarts and resumes the activity below one that finishes; here it stays
                // stopped.
                c.pause().stop().destroy();
            }
        }
    }

    /** The visible texts of the top activity, in layout order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        if (current() != null) {
            collect(current().getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Renders the top activity to target/screens/NAME.png (graphics mode NATIVE). */
    public File screenshot(String name) throws Exception {
        View decor = current().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File("target/screens", name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
