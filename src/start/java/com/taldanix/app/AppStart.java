package com.taldanix.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.taldanix.stubs.CalendarProviderStub;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is this app's Android host here. It does the launcher's part — an
 * ACTION_MAIN / CATEGORY_LAUNCHER intent to MainActivity, brought to resumed — then prints what
 * the bridge registered and the window's colour, and saves the window as target/start/main.png.
 * Run with: mvn -B test -Dtest=AppStart (the plain test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The device's calendar provider, which Robolectric lacks: the stand-in in stubs/.
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        Field f = a.getBridge().getClass().getDeclaredField("plugins");
        f.setAccessible(true);
        System.out.println("plugins: " + new TreeSet<>(((Map<String, ?>) f.get(a.getBridge())).keySet()));
        View root = a.getWindow().getDecorView();
        Drawable bg = root.getBackground();
        System.out.println("window background: " + (bg instanceof ColorDrawable
                ? String.format("0x%08X", ((ColorDrawable) bg).getColor()) : String.valueOf(bg)));

        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/start/main.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("window saved: " + out.getAbsolutePath() + " (" + w + "x" + h + ")");
    }
}
