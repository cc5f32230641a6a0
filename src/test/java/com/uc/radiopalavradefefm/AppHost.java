/*
 * Every public action ends with step(). That call idles the main looper by the real time elapsed
 * since the previous step, then starts the activities the app queued and tears down the ones that
 * are finishing. Last, it prints the screen if its text changed. screens is a stack whose last
 * entry is the top activity. covered marks the entries already paused and stopped. The constructor
 * must create the service and register its binder before MainActivity starts, because MainActivity
 * binds to it.
 */
package com.uc.radiopalavradefefm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the Android host's part for the app under Robolectric, and no more: hands RadioService's
 * binder to MainActivity's bindService, starts MainActivity and then each activity that the app
 * starts, runs the main looper in step with the clock, and prints each screen whenever what it
 * shows changes. The launcher and the tests both use it.
 */
public class AppHost {
    /**
     * Real milliseconds slept between steps in run and until.
     */
    private static final long STEP_MS = 50;
    /**
     * press and screen check these buttons in this order; neutral buttons are never looked at.
     */
    private static final int[] DIALOG_BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<RadioService> service;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Activities paused and stopped because another started above them. step checks this list so
     * that a covered activity that finishes goes straight to destroy without a second pause and
     * stop.
     */
    private final List<Activity> covered = new ArrayList<>();
    /** Every activity started, in order, and every screen and intent for another app printed. */
    public final List<Activity> started = new ArrayList<>();
    public final List<String> printed = new ArrayList<>();
    public final List<Intent> outside = new ArrayList<>();
    /**
     * Text of the last printed screen. show compares against it, so only changes print, and
     * until's failure message quotes it.
     */
    private String shown = "";
    /**
     * Wall-clock time up to which the main looper has been idled.
     */
    private long clock = System.currentTimeMillis();

    public AppHost() {
        service = Robolectric.buildService(RadioService.class).create();
        // Robolectric hands this binder to every bindService aimed at RadioService's component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), service.get().onBind(null));
        // as on Android, unbinding does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        start(new Intent(app, MainActivity.class));
        // Runs what MainActivity posted while it was created and prints the first screen.
        step();
    }

    public Activity top() {
        // Gives null once every screen has finished.
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /** Runs the app for the given real time. */
    public void run(long ms) {
        // Real time, not looper time. Each pass sleeps 50 ms, then step idles the looper by the
        // time actually elapsed, so run(1000) makes about 20 steps.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            sleep();
            step();
        }
    }

    /** Runs the app until the condition holds; fails with the screen shown after timeoutMs. */
    public void until(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before any step, so one that already holds returns without
        // running the app. The deadline is tested only after the condition fails.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + " on\n" + shown);
            sleep();
            step();
        }
    }

    /** Taps a button of the dialog on show, by its text, or a view of the current screen, by its id. */
    public void press(String name) {
        // Logged before the tap, so the printed lines read in the order things happened.
        print("> press " + name);
        Dialog dialog = dialog();
        // A dialog button whose text matches wins over a view id of the same name; the id lookup
        // is never reached then.
        if (dialog instanceof AlertDialog) {
            for (int which : DIALOG_BUTTONS) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && name.contentEquals(button.getText())) {
                    button.performClick();
                    step();
                    return;
                }
            }
        }
        // getIdentifier gives 0 for an unknown name. That case, or having no screen, fails with
        // the shown screen in the message.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        View view = id == 0 || top() == null ? null : top().findViewById(id);
        if (view == null) throw new IllegalArgumentException("nothing named " + name + " on\n" + shown);
        view.performClick();
        step();
    }

    /** Ends the app's screens and the service, as the system does when the process goes. */
    public void close() {
        // Screens are destroyed without pause or stop. run(100) then lets what the destruction
        // posted run on the looper.
        for (ActivityController<? extends Activity> screen : screens) screen.destroy();
        screens.clear();
        service.destroy();
        run(100);
    }

    private void sleep() {
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void step() {
        long now = System.currentTimeMillis();
        // Math.max keeps the looper from being asked to go back if the wall clock steps backwards.
        // For example, a last step at 1000 and now at 1053 idles 53 ms, firing every task due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        // Starts each intent the app queued, calling show after each one. A screen that appears
        // and is covered within one step is still printed.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; show()) start(next);
        // Walks from the top down so that remove(i) never shifts an index still to be visited.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (activity.isFinishing()) {
                // Only a screen not in covered is still resumed, so only it needs pausing and
                // stopping before destroy.
                if (!covered.contains(activity)) screens.get(i).pause().stop();
                screens.remove(i).destroy();
            }
        }
        show();
    }

    private void show() {
        String screen = screen();
        // The assignment updates shown and passes the same text to print.
        if (!screen.equals(shown)) print(shown = screen);
    }

    private void start(Intent intent) {
        ComponentName component = intent.getComponent();
        // An intent with no component, such as a chooser, or aimed at another package is recorded
        // and printed instead of started.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            print("intent for another app: " + describe(intent));
            return;
        }
        Activity below = top();
        // A top that is already in covered was stopped once before, so it is not paused or stopped
        // again.
        if (below != null && !covered.contains(below)) {
            covered.add(below);
            screens.get(screens.size() - 1).pause().stop();
        }
        try {
            // The class comes from the intent's class name. asSubclass throws ClassCastException
            // for a class that is not an Activity, which this method does not catch.
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent);
            screens.add(screen);
            // Recorded before create, so started keeps launch order.
            started.add(screen.get());
            // shown once created too, for a dialog that the screen shows and closes as it starts
            screen.create();
            show();
            // Drives the new screen to resumed and visible and marks it as the top resumed
            // activity.
            screen.start().postCreate(null).resume().visible().topActivityResumed(true);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void print(String text) {
        printed.add(text);
        System.out.println(text);
    }

    private Dialog dialog() {
        // Only the most recent dialog is considered, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        // A dialog's context may wrap the activity, so base contexts are unwrapped until the top
        // activity or a non-wrapper is reached. A dialog of a covered screen therefore counts as
        // not shown.
        Context context = dialog.getContext();
        while (context != top() && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        return context == top() ? dialog : null;
    }

    private String screen() {
        // Builds text such as == ActivityPlayer "title", then one indented name: value line per
        // view, then the dialog and notification lines.
        StringBuilder text = new StringBuilder("== ");
        Activity activity = top();
        if (activity == null) {
            text.append("(no screen)\n");
        } else {
            text.append(activity.getClass().getSimpleName()).append(" \"").append(activity.getTitle()).append("\"\n");
            views(activity.getWindow().getDecorView(), text);
        }
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog shadow = Shadow.extract(dialog);
            // AlertDialog has no public getter for its message, so the shadow supplies it.
            text.append("  dialog: ").append(shadow.getMessage());
            for (int which : DIALOG_BUTTONS) {
                Button button = ((AlertDialog) dialog).getButton(which);
                // Hidden buttons are skipped, so only the choices a user could tap are listed.
                if (button != null && button.getVisibility() == View.VISIBLE) text.append(" [").append(button.getText()).append(']');
            }
            text.append('\n');
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are part of the screen text, so a change to a notification alone reprints.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            text.append("  notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return text.toString();
    }

    private void views(View view, StringBuilder text) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // WebView is a ViewGroup but is treated as a leaf so that its address is printed.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) views(group.getChildAt(i), text);
            return;
        }
        // Only ids in the app's package, whose top byte is 0x7f, are printed. For example,
        // 0x7f0a0012 >>> 24 is 0x7f, while a framework id such as 0x01020002 gives 1 and is
        // skipped.
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) != 0x7f) return;
        text.append("  ").append(app.getResources().getResourceEntryName(view.getId())).append(": ");
        if (view instanceof TextView) {
            text.append(((TextView) view).getText());
            // Button extends TextView, so a button prints its text followed by a disabled mark.
            if (view instanceof Button && !view.isEnabled()) text.append(" (disabled)");
        } else if (view instanceof SeekBar) {
            text.append(((SeekBar) view).getProgress()).append('/').append(((SeekBar) view).getMax());
        } else if (view instanceof WebView) {
            // The address of the last loadUrl call.
            text.append(shadowOf((WebView) view).getLastLoadedUrl());
        }
        text.append('\n');
    }

    private static String describe(Intent intent) {
        // String.valueOf writes null for an intent with no action. A nested intent extra is
        // described recursively in braces.
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) text.append(" type=").append(intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=')
                        .append(value instanceof Intent ? "{" + describe((Intent) value) + "}" : value);
            }
        }
        return text.toString();
    }
}
