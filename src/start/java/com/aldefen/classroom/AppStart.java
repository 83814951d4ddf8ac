package com.aldefen.classroom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.AdapterView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs MainActivity under Robolectric, the app's host here, as the host would (the
 * package installed, the activity created and resumed, the main looper run while the background
 * threads work), then takes a user's steps from the file named by -Dsteps, one a line, and prints
 * the screen after each:
 *   tap ID_NAME|TEXT           taps a view of the open dialog or of the activity
 *   type ID_NAME|HINT = TEXT   types into a field
 *   wait SECONDS
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        List<String> steps = Files.readAllLines(Paths.get(System.getProperty("steps")));
        install();
        blockExit();
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle(1);
            printScreen(activity, "start");
            for (String step : steps) {
                String line = step.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] words = line.split("\\s+", 2);
                String arg = words.length > 1 ? words[1] : "";
                switch (words[0]) {
                    case "tap": tap(activity, arg); break;
                    case "type": {
                        String[] field = arg.split("\\s*=\\s*", 2);
                        type(activity, field[0], field.length > 1 ? field[1] : "");
                        break;
                    }
                    case "wait": settle(Double.parseDouble(arg)); break;
                    default: throw new IllegalArgumentException("Unknown step: " + line);
                }
                settle(0.3);
                printScreen(activity, line);
            }
        } catch (SecurityException restart) {
            System.out.println("== The app asked for a restart (" + restart.getMessage()
                    + "): the host relaunches it.");
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** What the installer does: Robolectric leaves lastUpdateTime at 0, which MainActivity reads. */
    public static void install() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.lastUpdateTime = System.currentTimeMillis();
    }

    /** restartAppProcess ends the process; here it throws a SecurityException out of the looper. */
    public static void blockExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    /** Runs the main looper, with its clock, for about this many seconds of real time. */
    public static void settle(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    public static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = openDialog();
        if (dialog != null) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** A shown view of this kind by its id name, else a shown TextView of this kind by its text or hint. */
    public static View find(Activity activity, String target, Class<? extends View> kind) {
        for (View root : roots(activity)) {
            int id = activity.getResources().getIdentifier(target, "id", activity.getPackageName());
            View byId = id == 0 ? null : root.findViewById(id);
            if (kind.isInstance(byId) && byId.isShown()) return byId;
            View byText = findText(root, target, kind);
            if (byText != null) return byText;
        }
        return null;
    }

    private static View findText(View view, String target, Class<? extends View> kind) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && kind.isInstance(view)) {
            TextView tv = (TextView) view;
            if (target.equalsIgnoreCase(tv.getText().toString().trim())
                    || (tv.getHint() != null && target.equalsIgnoreCase(tv.getHint().toString()))) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), target, kind);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view (its nearest clickable parent), or the item of a list that shows it. */
    public static void tap(Activity activity, String target) {
        View view = find(activity, target, View.class);
        if (view == null) throw new IllegalArgumentException("Nothing to tap on screen: " + target);
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, String target, String text) {
        View view = find(activity, target, EditText.class);
        if (view == null) throw new IllegalArgumentException("No field on screen: " + target);
        ((EditText) view).setText(text);
    }

    /** The shown texts under a view, one a line; a field shows as "[hint] text". */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().toString().trim();
            if (view instanceof EditText) {
                out.append("[").append(tv.getHint()).append("] ").append(text).append('\n');
            } else if (!text.isEmpty()) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // A full-size child with a background (the activation screen) hides those below it.
            int first = 0;
            for (int i = group.getChildCount() - 1; i > 0 && group instanceof FrameLayout; i--) {
                View child = group.getChildAt(i);
                if (child.isShown() && child.getBackground() != null
                        && child.getWidth() == group.getWidth() && child.getHeight() == group.getHeight()) {
                    first = i;
                    break;
                }
            }
            for (int i = first; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    private static void printScreen(Activity activity, String step) {
        StringBuilder out = new StringBuilder("== after: ").append(step).append('\n');
        out.append(texts(activity.getWindow().getDecorView()));
        Dialog dialog = openDialog();
        if (dialog != null) out.append("-- dialog --\n").append(texts(dialog.getWindow().getDecorView()));
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) out.append("-- latest toast: ").append(toast).append('\n');
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (intent != null) {
            out.append("-- last intent started: ").append(intent.getAction() == null ? "" : intent.getAction())
                    .append(' ').append(intent.getComponent() == null ? "" : intent.getComponent().getClassName())
                    .append(' ').append(intent.getDataString() == null ? "" : intent.getDataString())
                    .append(intent.getExtras() == null ? "" : " " + intent.getExtras()).append('\n');
        }
        System.out.println(out);
    }
}
