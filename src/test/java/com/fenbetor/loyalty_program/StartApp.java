/*
 * Boots the app under Robolectric against a local test server on port 8765 that serves the JSON
 * read from stubs/webservice/data.json, then takes MainActivity through its full lifecycle. The
 * log stream is replaced so only lines mentioning SM_SDK or MelvarelPLugin reach standard output.
 * The single run method waits for the SDK to store a device id, prints it, and renders the
 * activity's window to a PNG.
 */
package com.fenbetor.loyalty_program;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.melvarel.sdk.SMManager;
import com.melvarel.sdk.ShadowOnlineConnectivityManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import webservice.SdkWebService;

/**
 * Starts the app as Android would (README): the web service stand-in with its data file, then
 * MyApplication from the manifest and MainActivity from the launcher intent; prints the SDK's log
 * (tag SM_SDK) and leaves target/main-screen.png. Not a test: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowOnlineConnectivityManager.class)
public class StartApp {
    private static SdkWebService server;

    @BeforeClass
    public static void startWebService() throws Exception {
        // ShadowLog writes one byte at a time; this stream collects bytes as characters until a
        // newline, prints the line only if it holds one of the two tags, then clears the buffer
        // for the next line.
        ShadowLog.stream = new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public void write(int b) {
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                if (line.indexOf("SM_SDK") >= 0 || line.indexOf("MelvarelPLugin") >= 0) System.out.println(line);
                line.setLength(0);
            }
        }, true);
        // Port 8765 is the web service address that AppStartTest expects the app to start the SDK
        // with, so the app reaches this server without any change to its settings.
        server = new SdkWebService(8765, "loyalty-client-0001", "loyalty-private-key-0001");
        server.setData(new String(Files.readAllBytes(Paths.get("stubs/webservice/data.json")), "UTF-8"));
        server.start();
    }

    @AfterClass
    public static void stopWebService() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The SDK does its network work on background threads and answers on the main looper, so
        // each round idles that looper and sleeps 10 ms; after 300 rounds, about three seconds
        // plus idling, it stops and prints whatever id is stored, possibly empty.
        for (int i = 0; i < 300 && SMManager.getInstance().getDeviceId().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        System.out.println("Device id stored by the SDK: " + SMManager.getInstance().getDeviceId());
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size from the layout that setup() produced; a zero
        // width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: target/main-screen.png");
    }
}
