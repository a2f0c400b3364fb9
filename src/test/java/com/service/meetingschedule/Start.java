/*
 * Boots the app as Robolectric would for a test with native graphics and asks the package manager
 * for the launch intent that the manifest's MAIN/LAUNCHER entry yields. It then drives that
 * activity through its lifecycle, draws its decor view into a bitmap saved as a PNG and, back in
 * start, walks the view tree printing each visible non-empty text. launch returns the running
 * activity, or null with a message when no launcher is declared, and start walks the texts only
 * when it got one.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as Android does (the manifest's Application, then its MAIN/LAUNCHER activity), saves a
 * screenshot to target/screens/start.png and prints the texts shown. Run with `mvn -B -q test -Dtest=Start`;
 * it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Activity activity = launch("start");
        if (activity != null)
            printTexts(activity.getWindow().getDecorView());
    }

    /**
     * Starts the launcher activity and saves its screenshot as target/screens/NAME.png; null
     * while the manifest names none.
     */
    static Activity launch(String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + context.getClass().getName());
        // Gives null when the manifest declares no MAIN/LAUNCHER activity for this package.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null) {
            System.out.println("The manifest names no MAIN/LAUNCHER activity yet: nothing to start.");
            return null;
        }
        // asSubclass throws ClassCastException if the class named by the manifest is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible, so its views are attached and laid out before they are drawn.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        // A view that was never measured reports 0 by 0, and createBitmap throws for a zero size,
        // so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + type.getName() + "; screenshot: target/screens/" + name + ".png");
        return activity;
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not VISIBLE, so hidden texts are
        // skipped; children are visited depth first, in child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
