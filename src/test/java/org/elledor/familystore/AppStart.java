/*
 * Runs a smoke test of app start-up. It builds the launcher activity and drains the main looper,
 * then prints the title, each tab with a mark on the selected one, and the activity opened next,
 * if any. Finally it lays the window out at the display's size and renders it to a PNG file under
 * target.
 */
package org.elledor.familystore;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.elledor.familystore.controllers.ActivityMain;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): runs the launcher activity under Robolectric, with PDApp created from
 * the manifest, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Idles the main looper so that work posted during setup has run before any state is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + main.getTitle());
        TabWidget tabs = main.tabHost.getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TextView label = tabs.getChildTabViewAt(i).findViewById(R.id.textTabLabel);
            System.out.println((i == main.tabHost.getCurrentTab() ? "[x] " : "[ ] ") + label.getText());
        }
        System.out.println("selected tab: " + main.tabHost.getCurrentTabTag());
        // Start-up may launch another activity right away; this reports which one, or that none
        // was started.
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("opened next: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));

        View screen = main.getWindow().getDecorView();
        // Measures with EXACTLY specs at the display's pixel size so the decor view fills the
        // screen; without this layout pass its size stays 0 and createBitmap would throw.
        screen.measure(View.MeasureSpec.makeMeasureSpec(main.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(main.getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getMeasuredWidth(), screen.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality argument of 100 has no effect, because PNG is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
