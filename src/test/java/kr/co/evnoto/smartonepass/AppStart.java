package kr.co.evnoto.smartonepass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.StandIn;

/**
 * The app's start, with Robolectric as the host (README "Start"; `mvn test` leaves it out): the
 * stand-in server, the Application (Robolectric creates it), the launcher intent, then each
 * activity the app starts, in turn, with its intent, while the main looper runs. Each screen's class
 * is printed and its picture saved to target/screens/. Results of finished activities go back to
 * their callers, as Android does. It taps nothing and grants nothing, and stops when nothing new
 * starts for 5 s (at most 60 s).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
    private final List<IntentForResult> started = new ArrayList<>();
    private final Set<Activity> stopped = new HashSet<>();
    private int screens;

    @Test
    public void start() throws Exception {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File("target/screens");
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();

        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        long end = System.currentTimeMillis() + 60_000, quiet = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < Math.min(end, quiet)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            List<IntentForResult> next = new ArrayList<>(); // Robolectric hands the latest first
            for (IntentForResult s; (s = shadowOf(app).getNextStartedActivityForResult()) != null; ) next.add(0, s);
            for (IntentForResult s : next) {
                launch(s.intent, s.requestCode);
                quiet = System.currentTimeMillis() + 5_000;
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(open)) {
                if (c.get().isFinishing()) close(c);
            }
        }
        System.out.println("Start: " + screens + " screen(s), nothing new started; pictures in " + dir.getAbsolutePath());
    }

    private void launch(Intent intent, int requestCode) throws Exception {
        if (intent.getComponent() == null) { // a screen of the system (settings): not the app's
            System.out.println("Screen outside the app: " + intent);
            return;
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = open.isEmpty() ? null : open.get(open.size() - 1);
        if (below != null) below.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        if (below != null && !translucent(c.get())) {
            below.stop();
            stopped.add(below.get());
        }
        open.add(c);
        started.add(new IntentForResult(intent, requestCode));
        shadowOf(Looper.getMainLooper()).idle();
        String name = String.format("%02d-%s", ++screens, cls.getSimpleName());
        System.out.println("Screen " + name + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        save(c.get(), new File("target/screens/" + name + ".png"));
    }

    /** Android destroys a finished activity, hands its result to the one below, and resumes that. */
    private void close(ActivityController<? extends Activity> c) {
        int i = open.indexOf(c);
        Activity done = c.get();
        c.close();
        open.remove(i);
        IntentForResult from = started.remove(i);
        if (i > 0 && i == open.size()) {
            ActivityController<? extends Activity> below = open.get(i - 1);
            if (from.requestCode >= 0) {
                shadowOf(below.get()).receiveResult(from.intent,
                        shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            if (!below.get().isFinishing()) {
                if (stopped.remove(below.get())) below.restart();
                below.resume();
            }
        }
    }

    private static boolean translucent(Activity a) {
        TypedArray t = a.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        boolean b = t.getBoolean(0, false);
        t.recycle();
        return b;
    }

    private static void save(Activity a, File file) throws Exception {
        View decor = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
