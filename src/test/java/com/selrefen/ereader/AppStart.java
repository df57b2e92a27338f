/*
 * Drives the app from the manifest's launcher activity through scripted steps. An
 * ActivityController stack mirrors the back stack, paired with a stack of request codes. After
 * each step, settle advances the main looper in 100 ms slices, and after each slice follow either
 * starts the activity the current one launched or pops a finishing one, handing its result back
 * when it was started for one. Then show prints the visible view tree, any showing dialog and any
 * new toast, and writes a numbered PNG.
 */
package com.selrefen.ereader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app the way the device would, under Robolectric (the host here). Run it with
 * {@code mvn -B -q test -Dtest=AppStart -Dsteps="wait 1500; tap guest_button"}: it starts the
 * launcher activity of the manifest, then every activity the app starts (results go back to the
 * one that asked), applies the steps ({@code tap ID}, {@code tap LIST POSITION}, {@code type ID TEXT}, {@code back},
 * {@code menu ID}, {@code wait MS}, separated by ';'), and after each step prints the resumed
 * activity's visible views (and WebViews, with the address of the page each holds), and those of a
 * dialog it shows (whose buttons are button1, button2 and button3) and a toast shown since, and
 * saves a PNG of the screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Top is the resumed activity; each push pairs with one requestCodes entry, and the two are
     * always popped together.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * -1 marks an activity not started for a result, such as the launcher; follow hands a result
     * back only for codes of 0 or more.
     */
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    /**
     * Numbers the screenshots in step order: 00, 01, 02 and so on.
     */
    private int shot;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent names its component, which start needs in order to load the activity
        // class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        start(launch, -1);
        show("start");
        // With no steps property the split yields one empty string, which the empty check skips,
        // so only the start screen is shown.
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            apply(step);
            show(step);
        }
    }

    private void apply(String step) {
        // Split into at most three parts so the TEXT of a type step keeps its spaces: "type title
        // A B" gives "type", "title" and "A B".
        String[] parts = step.split(" ", 3);
        Activity activity = current();
        switch (parts[0]) {
            case "tap":
                View view = find(activity, parts[1]);
                // With a position, the row is clicked through the list's item listener; getChildAt
                // counts visible children, so POSITION serves as both the adapter position and the
                // on-screen child index.
                if (view instanceof AdapterView && parts.length > 2) {
                    AdapterView<?> list = (AdapterView<?>) view;
                    int position = Integer.parseInt(parts[2]);
                    list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
                } else {
                    view.performClick();
                }
                break;
            // A type step without TEXT clears the field.
            case "type":
                ((TextView) find(activity, parts[1])).setText(parts.length > 2 ? parts[2] : "");
                break;
            case "back":
                // An activity acts on back when the key comes up after a matching down, so both
                // events are sent.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "menu":
                // The item id name is resolved like a view id: first in the app package, then in
                // android.
                shadowOf(activity).clickMenuItem(id(activity, parts[1]));
                break;
            case "wait":
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        // For example, "wait 1500" settles for 1500 ms; every other step gets 300 ms, which lets
        // posted work and started activities be followed.
        settle(parts[0].equals("wait") ? Long.parseLong(parts[1]) : 300);
    }

    /** Lets time pass on the main looper and in real time (for background work), following starts and finishes. */
    private void settle(long millis) {
        // The bound is inclusive, so 300 ms runs four slices (0, 100, 200, 300) and advances the
        // looper 400 ms.
        for (long t = 0; t <= millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The real sleep gives background threads time to post to the main looper before
                // the next slice runs their messages.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Checked after every slice, so a chain of starts within one step is followed one
            // activity per slice.
            follow();
        }
    }

    private void follow() {
        Activity activity = current();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        // An intent without a component, such as an implicit view or share intent, is not
        // followed.
        if (next != null && next.intent.getComponent() != null) {
            start(next.intent, next.requestCode);
        } else if (activity.isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            int requestCode = requestCodes.pop();
            done.pause().stop().destroy();
            // When the last activity finishes the stack is empty, and show then reports the app as
            // closed.
            if (stack.isEmpty()) {
                return;
            }
            // The result is delivered before restart and resume, in the order the platform calls
            // onActivityResult and onResume.
            if (requestCode >= 0) {
                // The result is matched to its request through the intent the finished activity
                // was started with.
                shadowOf(current()).receiveResult(done.getIntent(), shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            stack.peek().restart().resume();
        }
    }

    private void start(Intent intent, int requestCode) {
        try {
            ComponentName component = intent.getComponent();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            if (!stack.isEmpty()) {
                // An activity that called finish while starting the next is destroyed and dropped
                // rather than kept beneath it.
                if (current().isFinishing()) {
                    stack.pop().pause().stop().destroy();
                    requestCodes.pop();
                } else {
                    // Otherwise it is only stopped, so follow can restart it when the new activity
                    // finishes.
                    stack.peek().pause().stop();
                }
            }
            // Robolectric's setup runs create, start, postCreate, resume and visible.
            stack.push(Robolectric.buildActivity(cls, intent).setup());
            requestCodes.push(requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Activity current() {
        return stack.peek().get();
    }

    private static int id(Activity activity, String name) {
        // getIdentifier returns 0 for an unknown name; the fallback finds framework ids such as a
        // dialog's button1.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? id : activity.getResources().getIdentifier(name, "id", "android");
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may have been dismissed already; only a showing one counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static View find(Activity activity, String name) {
        // The activity's window is searched first, so an id present in both is found in the
        // activity rather than the dialog.
        View view = activity.getWindow().getDecorView().findViewById(id(activity, name));
        if (view == null && dialog() != null) {
            view = dialog().getWindow().getDecorView().findViewById(id(activity, name));
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " in " + activity.getClass().getSimpleName());
        }
        return view;
    }

    private void show(String step) throws Exception {
        if (stack.isEmpty()) {
            System.out.println("== " + step + ": the app has closed");
            return;
        }
        Activity activity = current();
        System.out.println("== " + step + ": " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        if (dialog() != null) {
            System.out.println("  dialog:");
            print(dialog().getWindow().getDecorView(), "    ");
        }
        // Reset clears the recorded toasts, so the next step reports only a toast shown after it.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // Before layout the decor view can measure 0, and createBitmap rejects a zero size, so 1
        // is the least.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The counter is padded to two digits: shot 3 in an activity named X gives 03-X.png.
        File png = new File(dir, String.format("%02d-%s.png", shot++, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen: " + png.getPath());
    }

    private static void print(View view, String indent) {
        // A WebView is listed even when hidden so its loaded address still shows, marked (hidden);
        // its children are walked too.
        if (!view.isShown() && !(view instanceof WebView)) {
            return;
        }
        // Views without an id are walked but not printed, apart from WebViews.
        if (view.getId() != View.NO_ID || view instanceof WebView) {
            String name;
            try {
                name = view.getId() == View.NO_ID ? "(no id)" : view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                name = String.valueOf(view.getId());
            }
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            // Only content given through loadDataWithBaseURL leaves a base URL here; a WebView
            // loaded another way prints no address.
            if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
                text = " " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().baseUrl + (view.isShown() ? "" : " (hidden)");
            }
            System.out.println(indent + name + " " + view.getClass().getSimpleName() + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep their parent's indent, so the output is a flat list in tree order.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
