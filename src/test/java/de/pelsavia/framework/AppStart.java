package de.pelsavia.framework;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import de.pelsavia.framework.module.startup.StartUpActivity;
import de.pelsavia.standin.PublisherServer;

/**
 * The start (README): the stand-in server and the app under Robolectric. The host creates the
 * application from the manifest and starts the launcher; AppHost starts each activity the app asks
 * for. Each screen reached is saved to target/screens/ and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private int count = 0;

    @Test
    public void start() throws IOException {
        PublisherServer server = null;
        try {
            server = PublisherServer.start(8080);
        } catch (BindException e) {
            System.out.println("Der Server läuft schon auf Port 8080.");
        }
        try {
            AppHost host = new AppHost();
            host.onScreen = this::show;
            host.launch(StartUpActivity.class);
            host.settle(3000);
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private void show(Activity activity) {
        String name = ++count + "-" + activity.getClass().getSimpleName();
        save(activity.getWindow().getDecorView(), name);
        Dialog dialog = AppHost.dialog();
        if (dialog != null) {
            save(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private static void save(View view, String name) {
        List<String> texts = new ArrayList<>();
        AppHost.texts(view, texts);
        File file = new File("target/screens", name + ".png");
        System.out.println("== " + name + " (" + file + ")");
        texts.forEach(t -> System.out.println("   " + t));
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
