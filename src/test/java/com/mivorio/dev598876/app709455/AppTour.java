/*
 * Walks the launcher screen row by row under Robolectric with native graphics. Each click either
 * starts an activity, which is built, fed its playlist and shown, or only leaves a toast. show
 * idles the main looper, prints every visible non-empty text and renders the decor view into a
 * PNG. runPlaylistManager runs the queued manager requests so lists are filled before rendering.
 * The fixed qualifiers give every screenshot the same size.
 */
package com.mivorio.dev598876.app709455;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a device would (README: mvn -B test -Dtest=AppTour): the launcher, then each
 * section from its row. Prints each screen's texts and saves target/tour-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppTour {
    @Test
    public void tour() throws Exception {
        // The screens bind the playback service; Android hands them its binder.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Registers this one service instance's binder, so every bindService call naming
        // AudioService connects to it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, AudioService.class), service.onBind(null));
        // As on a device with no store app or browser, an intent that no activity opens fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity000 dashboard = Robolectric.buildActivity(Activity000.class).setup().get();
        show("dashboard", dashboard);
        ListView list = (ListView) dashboard.findViewById(android.R.id.list);
        // getNextStartedActivity consumes the intent it returns, so each pass sees only the
        // activity started by its own click.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shadowOf(list).performItemClick(i);
            Intent intent = shadowOf(dashboard).getNextStartedActivity();
            if (intent == null) {
                System.out.println("== " + list.getAdapter().getItem(i) + " (no screen): toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
                continue;
            }
            // The class comes from the intent's component name, so the tour follows whatever each
            // row starts rather than a fixed list.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
            runPlaylistManager(screen);
            show(cls.getSimpleName(), screen);
        }
    }

    // An expandable list arrives from its playlist manager: run the requests the screen sent, in turn.
    private static void runPlaylistManager(Activity screen) throws Exception {
        Intent request;
        // Drains the started-service queue. Intents for services whose name lacks the suffix are
        // taken off the queue and dropped without running.
        while ((request = shadowOf(screen).getNextStartedService()) != null) {
            String name = request.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager")) {
                android.app.IntentService service = (android.app.IntentService) Robolectric.buildService(
                        Class.forName(name).asSubclass(android.app.IntentService.class), request).create().get();
                // onHandleIntent is protected, so it is invoked by reflection on this thread
                // instead of the service's worker. Idling the main looper afterwards delivers
                // whatever the call posted.
                java.lang.reflect.Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, request);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        // Idling first lets pending layout finish so the decor view has its size. createBitmap
        // throws on a zero width or height.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. The target directory must
        // already exist, or opening the stream throws.
        File file = new File("target/tour-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    private static void printTexts(View view) {
        // A hidden or gone view prunes its whole subtree, so texts inside hidden containers are
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
