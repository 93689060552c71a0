/*
 * Runs the app's launcher screen under Robolectric against TpmsReceiver, renders its window to
 * target/screen.png and prints the four ID fields and the frames the receiver logged. Sensors come
 * from the system property sensors, so one run can preview what the screen shows for chosen IDs.
 */
package com.teldelia.ble.taiya;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.teldelia.ble.taiya.stubs.TpmsReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import vn.skyauto.ble.tpms.R;

/**
 * The start: opens the launcher activity with the receiver stand-in attached, saves the screen to
 * target/screen.png and prints the four fields and the frames that the receiver got.
 * mvn -B -q test -Dtest=StartApp [-Dsensors=1:1234ABCD,3:A1B2C3D4]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TpmsReceiver receiver = new TpmsReceiver();
        // With the property unset, split gives one empty string, which the isEmpty check skips;
        // "1:1234ABCD,3:A1B2C3D4" puts 1234ABCD at wheel 1 and A1B2C3D4 at wheel 3.
        for (String sensor : System.getProperty("sensors", "").split(",")) {
            if (!sensor.isEmpty()) {
                receiver.putSensor(Integer.parseInt(sensor.split(":")[0]), sensor.split(":")[1]);
            }
        }
        // Attaching before the activity starts gives the app's first scan a result to find.
        receiver.attach();

        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Looks the launcher up from the manifest instead of naming a class, so the run follows
        // whichever activity carries the LAUNCHER category.
        String launcher = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class),
                intent.setClassName(context, launcher)).setup().get();
        // Runs posted work so the connection, notification setup and any frames sent on opening
        // finish before the screen is drawn.
        shadowOf(getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int[] fields = {R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4};
        String[] names = {"lf", "rf", "lr", "rr"};
        for (int i = 0; i < fields.length; i++) {
            System.out.println(names[i] + ": " + ((EditText) activity.findViewById(fields[i])).getText());
        }
        System.out.println("frames: " + receiver.getFrames());
    }
}
