package com.sybeto.youbluefree;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sybeto.youbluefree.logging.LogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in Robolectric, its host here: opens MainActivity as a launcher would, creates and
 * starts the service it asked for, saves a picture of the main screen and prints what the service
 * did. Run by name: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric doesn't run a started service by itself, so the one MainActivity asked for
        // is created and started here.
        ServiceController<BluetoothService> service = Robolectric.buildService(BluetoothService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Runs what the activity and the service posted before the screen is drawn.
        shadowOf(getMainLooper()).idle();

        View screen = main.getWindow().getDecorView();
        // NATIVE graphics mode makes draw put real pixels into this bitmap, which is sized to the
        // window's decor view.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Made absolute so the printed path can be found from anywhere.
        File file = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The service logs "(Foreground)" once it is in the foreground; the log is printed only
        // after that, or after 5 s.
        BluetoothServiceTest.waitUntil(() -> new LogManager(app).getLogText().contains("(Foreground)"), 5000);

        System.out.println("Main screen: " + file);
        System.out.println("Service in the foreground: "
                + (shadowOf(service.get()).getLastForegroundNotification() != null));
        System.out.print("Service log:\n" + new LogManager(app).getLogText());
    }
}
