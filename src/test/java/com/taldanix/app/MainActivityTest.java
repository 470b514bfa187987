/*
 * Starts MainActivity as the launcher does, through create, start and resume. It then checks that
 * both Capacitor plugins are registered and that the window is painted.
 */
package com.taldanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartRegistersBothPluginsAndPaintsTheWindow() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(a.getBridge().getPlugin("WidgetBridge"));
        assertNotNull(a.getBridge().getPlugin("DeviceCalendar"));
        // The cast fails unless the window background is a plain ColorDrawable; the expected value
        // is an opaque ARGB color.
        assertEquals(0xFFF8EEE4, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
    }
}
