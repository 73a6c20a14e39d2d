/*
 * Launches the app as the platform launcher would and saves a picture of its first screen. It
 * first registers the calendar, contacts and media-store provider classes. Then it asks the
 * package manager for the activity answering MAIN/LAUNCHER in this package and stops with a
 * message if there is none. Before the activity is built, it starts the backend server and the
 * NormeZo server. The NormeZo host is stored under NormeZoServerHost in the
 * NormeZoSharedPreferences file, so it is in place as the activity starts. The decor view is then
 * measured, laid out and drawn at 1080×1920 into a PNG.
 */
package co.telvanor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import standin.backend.BackendStandIn;
import standin.normezo.NormeZoServerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.provider.CalendarProviderStandIn;
import standin.provider.ContactsProviderStandIn;
import standin.provider.MediaStoreProviderStandIn;

/**
 * The start command (see README): Robolectric creates the manifest's application, then this
 * launches the MAIN/LAUNCHER activity as Android would and writes a picture of its screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, android.provider.CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, android.provider.ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreProviderStandIn.class, android.provider.MediaStore.AUTHORITY);
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // With no launcher entry there is nothing to start; returning here ends the run without a
        // failure.
        if (found.isEmpty()) {
            System.out.println("no launcher activity is declared in the manifest");
            return;
        }
        // The first match is used. Its class name makes the intent explicit and is also loaded to
        // build the activity.
        String name = found.get(0).activityInfo.name;
        main.setClassName(RuntimeEnvironment.getApplication(), name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        BackendStandIn backend = Backend.start();
        System.out.println("backend stand-in: " + backend.url());
        // The rules file can be chosen with the normezo.rules system property; drawables are read
        // from the source tree.
        NormeZoServerStandIn normeZo = NormeZoServerStandIn.start(new File(System.getProperty("normezo.rules",
                "stubs/standin/normezo/rules.json")), new File("src/main/res/drawable"));
        RuntimeEnvironment.getApplication().getSharedPreferences("NormeZoSharedPreferences", 0).edit()
                .putString("NormeZoServerHost", normeZo.host()).commit();
        System.out.println("popup SDK server stand-in: " + normeZo.host());
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the view tree to the picture size. Measure and layout must come
        // before draw, or the views have no size to paint.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist for this stream to open; the PNG is written at
        // quality 100.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("showing: " + activity.getClass().getName() + " (picture: target/start.png)");
        backend.stop();
        normeZo.stop();
    }
}
