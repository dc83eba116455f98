package ir.valleto.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

// Test helpers: start the app, wait for its answers, and find and tap views as a user would.
final class Ui {
    static KarbaladActivity start() {
        // The host's clock starts in 1970; a device knows today's date.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        KarbaladActivity activity = Robolectric.buildActivity(KarbaladActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    // Runs the main looper until the latest request has been answered and drawn.
    static void settle(MainActivity activity) {
        try {
            for (int i = 0; i < 400 && activity.busy; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException stop) {
            throw new RuntimeException(stop);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Process backend;

    // Starts the backend stand-in as the README does and waits until it listens.
    static void startBackend() throws Exception {
        backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Backend.java")
                .redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8765)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the backend stand-in did not start");
    }

    static void stopBackend() throws InterruptedException {
        backend.destroy();
        backend.waitFor();
    }

    static View screen(KarbaladActivity activity) {
        return activity.getWindow().getDecorView();
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    // Taps item position of the open dialog's list, as a finger on that row would.
    static void choose(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Answers the open file picker with one document, as the system picker would.
    static void pick(KarbaladActivity app, String name) {
        Uri document = Uri.parse("content://documents/" + name);
        shadowOf(app.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
    }

    static ArrayList<View> views(View root) {
        ArrayList<View> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i) instanceof ViewGroup && out.get(i).getVisibility() == View.VISIBLE) {
                ViewGroup group = (ViewGroup) out.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    out.add(group.getChildAt(j));
                }
            }
        }
        return out;
    }

    // A view whose text, hint or description is label.
    static View find(View root, String label) {
        for (View view : views(root)) {
            if (label.equals(String.valueOf(view.getContentDescription())) || view instanceof TextView
                    && (label.equals(((TextView) view).getText().toString())
                    || label.equals(String.valueOf(((TextView) view).getHint())))) {
                return view;
            }
        }
        return null;
    }

    static int count(View root, String label) {
        int count = 0;
        for (View view : views(root)) {
            if (label.equals(String.valueOf(view.getContentDescription()))) count++;
        }
        return count;
    }

    static void tap(View root, String label) {
        View view = find(root, label);
        assertNotNull(label, view);
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof ListView) {
            ListView list = (ListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Types into the input whose hint is label, or that follows the label's line (" *" marks required).
    static void type(View root, String label, String value) {
        ArrayList<View> all = views(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof TextView && (label.equals(String.valueOf(((TextView) all.get(i)).getHint()))
                    || ((TextView) all.get(i)).getText().toString().replace(" *", "").equals(label))) {
                for (int j = i; j < all.size(); j++) {
                    if (all.get(j) instanceof EditText) {
                        ((EditText) all.get(j)).setText(value);
                        return;
                    }
                }
            }
        }
        throw new AssertionError(label);
    }

    static String text(View root) {
        StringBuilder out = new StringBuilder();
        for (View view : views(root)) {
            if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        }
        return out.toString();
    }
}
