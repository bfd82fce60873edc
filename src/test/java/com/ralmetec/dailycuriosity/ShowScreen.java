package com.ralmetec.dailycuriosity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (not a test: surefire's default includes skip it):
 *   mvn -B -ntp test -Dtest=ShowScreen
 * starts the content server stand-in (on a free port, or -Dport=N; see HostApplication), launches the app's launcher
 * activity in Robolectric (-Dlog=true prints the app's log), follows the screens it opens until one stays, prints that screen's
 * texts and writes target/screen.png. -Dlink=curiosity://topics/SLUG starts from a deep link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        System.out.println("SERVER " + AppRunner.server().getBaseUrl());
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link));
        }
        Activity screen = AppRunner.launch(MainActivity.class, intent);
        // the splash waits 1.5 s before it goes on from a link
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        for (Activity next; (next = AppRunner.follow(screen, 5000)) != null; ) {
            screen = next;
        }
        AppRunner.idleUntil(() -> false, 1500);
        View root = screen.getWindow().getDecorView().getRootView();
        System.out.println("SCREEN " + screen.getClass().getName() + " " + root.getWidth() + "x" + root.getHeight());
        System.out.print(AppRunner.screenText(screen));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG " + png.getAbsolutePath());
    }
}
