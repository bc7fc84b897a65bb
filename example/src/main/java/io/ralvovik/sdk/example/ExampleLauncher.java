/*
 * Drives the example activity under Robolectric and saves a screenshot of the capture screen. run
 * sets the backend URL property, launches the activity, prints the SDK's intent themes, waits for
 * the emoji images and draws the window into a PNG. launch and runUntil share the static host and
 * dexter controllers. runUntil pumps the main looper, swaps in Dexter's activity while it runs and
 * starts the SDK's transfer service, since Robolectric only records started activities and
 * services. The property must be set before launch, because the SDK is initialized in the
 * activity's onCreate.
 */
package io.ralvovik.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.karumi.dexter.DexterActivity;

import io.ralvovik.sdk.R;
import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.intentskit.IntentTheme;
import io.ralvovik.sdk.krumbscapture.fragment.KCameraFragment;
import io.ralvovik.sdk.stub.BackendServer;
import io.ralvovik.sdk.utils.RemoteUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the example host under Robolectric and does the host's part: the backend stand-in, the
 * permissions, Dexter's activity and the services the SDK starts. Not a test: run it with
 * {@code mvn test -Dtest=ExampleLauncher}; the screenshot lands in target/example-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {

    /**
     * Granted all at once on the shadow application when launch is called with true. With false
     * the app starts with none of them.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    @Test
    public void run() throws Exception {
        BackendServer server = BackendServer.start(0);
        // Set before launch so the value is in place when the activity's onCreate initializes the
        // SDK.
        System.setProperty(RemoteUtils.BACKEND_URL_PROPERTY, server.baseUrl());
        ExampleActivity activity = launch(true);
        System.out.println("initialized: " + RalvovikSDK.isSDKInitialized());
        for (IntentTheme theme : RalvovikSDK.intentsManager().intentThemes()) {
            System.out.println("theme: " + theme.getTheme_name() + " " + RalvovikSDK.intentsManager().getIntentCategoryNames(theme.getTheme_name()));
        }
        System.out.println("ready: " + RalvovikSDK.intentsManager().IsIntentsInitialized());
        // The emoji images come from the backend through Picasso, whose batches and fade-in wait on
        // the clock: let time pass until they show.
        for (int i = 0; i < 300 && !emojisLoaded(activity.getWindow().getDecorView()); i++) {
            // Each pass advances the main looper's clock by 100 ms, so up to 300 passes give about
            // 30 s of simulated time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives background threads, such as image downloads, time to deliver
            // before the next pass.
            Thread.sleep(20);
        }
        // One more second lets the fade-in started by the last loaded image finish before the
        // shot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        File shot = new File("target/example-screenshot.png");
        screenshot(activity, shot);
        System.out.println("screenshot: " + shot.getAbsolutePath());
        // Runs once the screenshot is written; an exception earlier in run skips it.
        server.stop();
    }

    /**
     * Controller of the example activity, kept so runUntil can pause and resume it around Dexter's
     * activity.
     */
    private static ActivityController<ExampleActivity> host;
    /**
     * Non-null only while Dexter's activity is in front. runUntil keeps looping while it is set.
     */
    private static ActivityController<DexterActivity> dexter;

    /** Builds the example activity on a device with its storage mounted and runs the host until the capture screen shows. */
    public static ExampleActivity launch(boolean grantPermissions) throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        if (grantPermissions) {
            shadowOf(application).grantPermissions(PERMISSIONS);
        }
        // Reports external storage as mounted, as a device with storage available would.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() takes the activity through create, start and resume, so the SDK calls in
        // onCreate have already run when it returns.
        final ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        host = controller;
        // Waits until the first fragment is a KCameraFragment whose view exists, which means the
        // capture screen is showing. A false result after 30 s is ignored, and the activity is
        // returned anyway.
        runUntil(() -> controller.get().getSupportFragmentManager().getFragments().size() > 0
                && controller.get().getSupportFragmentManager().getFragments().get(0) instanceof KCameraFragment
                && controller.get().getSupportFragmentManager().getFragments().get(0).getView() != null);
        return controller.get();
    }

    /** Runs the main looper, Dexter's activity and started services until the condition holds with the host in front (at most 30 s). */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        // The deadline uses wall-clock time, not looper time: 30 s counted from this call.
        long end = System.currentTimeMillis() + 30000;
        // A pending Dexter activity keeps the loop running even when the condition already holds,
        // so a true return finds the host back in front.
        while ((dexter != null || !condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            // Runs every task due now on the main looper without moving its clock.
            shadowOf(Looper.getMainLooper()).idle();
            // Each pass takes at most one recorded activity start from the queue. Any start that
            // is not Dexter's is consumed and left unhandled.
            Intent started = shadowOf(application).getNextStartedActivity();
            // Dexter's activity covers the host's until it finishes, as on a device.
            if (started != null && DexterActivity.class.getName().equals(started.getComponent().getClassName())) {
                if (host != null) {
                    host.pause();
                }
                // Building it from the recorded intent runs Dexter's activity the way the system
                // would have.
                dexter = Robolectric.buildActivity(DexterActivity.class, started).setup();
            } else if (dexter != null && dexter.get().isFinishing()) {
                // Once Dexter's activity finishes, it is taken through the rest of its lifecycle
                // and the host is resumed, so the host's onResume runs again as after a real
                // permission screen.
                dexter.pause().stop().destroy();
                dexter = null;
                if (host != null) {
                    host.resume();
                }
            }
            // Only the transfer service is created and given a start command, with flags 0 and
            // start id 1. Other recorded services are consumed and not run.
            Intent service = shadowOf(application).getNextStartedService();
            if (service != null && TransferService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(TransferService.class, service).create().startCommand(0, 1);
            }
            // Lets the SDK's worker and network threads make progress between looper passes.
            Thread.sleep(20);
        }
        // Checked once more so the result shows the state at exit. It is false after the deadline
        // if the condition never held.
        return condition.getAsBoolean();
    }

    /**
     * Walks the view tree depth first and returns false at the first visible emoji icon that has
     * no drawable yet. Hidden icons do not count, and a tree without icons counts as loaded.
     */
    private static boolean emojisLoaded(View view) {
        // The cast assumes every view with this id is an ImageView.
        if (view.getId() == R.id.emoji_icon_view && view.isShown() && ((ImageView) view).getDrawable() == null) {
            return false;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!emojisLoaded(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void screenshot(ExampleActivity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Needs a laid-out window: the bitmap takes the decor view's current size, and
        // Bitmap.createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
