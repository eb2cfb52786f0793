/*
 * Renders the main screen once against the stub server, for inspection by hand. It launches, feeds
 * a fix, waits until the map holds more than four markers, then prints the visible texts and
 * marker positions and writes a PNG of the decor view. The fixed qualifiers give the window its
 * size, and native graphics mode lets draw produce real pixels.
 */
package com.talronix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric against the stub server, prints what the main screen
 * shows and saves target/main-screen.png. Run only on request: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = TestDevice.launch();
        TestDevice.fix(40.05, -95.05, 4f, 45f);
        // Waiting on the marker count rather than idling a fixed time lets the asynchronous
        // fetches land before anything is printed.
        TestDevice.idleUntil(() -> MapController.map.getMarkers().size() > 4, 20000);
        View root = activity.getWindow().getDecorView();
        System.out.println("Main screen (map ready, loading panel gone):");
        print(root);
        for (Marker marker : MapController.map.getMarkers())
            System.out.println("  marker " + marker.getTitle() + " at " + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
        // The bitmap takes the decor view's laid-out size; the output path is relative to the
        // working directory, so target must exist there.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-screen.png");
    }

    static void print(View view) {
        // A hidden view is skipped with its whole subtree, so only what the user could see is
        // printed, depth first.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
