package com.aldefen.classroom;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives MainActivity as a user would, through AppStart's steps. Each test gets a new data
 * folder, so the node child that a test started is ended after it, and MainActivity's static
 * server flags, which outlive a test in the shared sandbox, are put back to a fresh process's.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected MainActivity launch() {
        AppStart.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** A first run that taps the free trial and waits for the classroom server stand-in. */
    protected MainActivity startTrial() {
        launch();
        tap("btn_try_trial");
        waitFor("the server to run", () -> text(R.id.chip_server_status).equals("● RUNNING"));
        return activity;
    }

    protected void tap(String target) {
        AppStart.tap(activity, target);
    }

    /** Taps the target and waits for restartAppProcess, whose exit is turned into a SecurityException. */
    protected void tapAndExpectRestart(String target) {
        AppStart.blockExit();
        assertThrows(SecurityException.class, () -> {
            tap(target);
            waitFor("the app restart", () -> false);
        });
    }

    protected void type(String target, String text) {
        AppStart.type(activity, target, text);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected String dialogText() {
        Dialog dialog = AppStart.openDialog();
        return dialog == null ? "" : AppStart.texts(dialog.getWindow().getDecorView());
    }

    protected String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    protected File data(String name) {
        return new File(app().getFilesDir(), "data/" + name);
    }

    protected static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    /** Runs the main looper until the condition holds; 40 s at most. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40_000;
        try {
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
                AppStart.settle(0.1);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected static boolean flag(String name) {
        try {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setFlag(String name, boolean value) throws ReflectiveOperationException {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(null, value);
    }

    @After
    public void endServerAndFlags() throws Exception {
        if (System.getSecurityManager() != null) System.setSecurityManager(null);
        // The threads that watch node end once they see that it ended; node may still be starting.
        waitFor("the node runtime to end", () -> {
            ProcessHandle.current().children().forEach(child -> {
                child.destroyForcibly();
                child.onExit().orTimeout(10, TimeUnit.SECONDS).join();
            });
            return (!flag("_startedNodeAlready") || flag("_nodeRuntimeExited")) && !flag("_serverStartInProgress");
        });
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (String name : new String[]{"_startedNodeAlready", "_serverRunning", "_serverStartInProgress",
                "_nodeRuntimeExited"}) {
            setFlag(name, false);
        }
    }
}
