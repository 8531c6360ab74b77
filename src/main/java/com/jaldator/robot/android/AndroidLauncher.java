/*
 * Starts the app and bridges it to Android. The activity stores itself as the shared context and
 * sets up the BLE connection helper on the UI thread. It then asks for the runtime permissions and
 * starts the libGDX game with a translucent GL surface, so the camera preview below can show
 * through. The connection setup runs before initialize, so it is finished before the game is
 * handed to libGDX. The activity is also the game's ActionResolver, so screens can open the
 * phone's Bluetooth settings or camera app through it.
 */
package com.jaldator.robot.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.SurfaceView;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.jaldator.robot.android.camera.AndroidDeviceCameraControl;
import com.jaldator.robot.android.controls.ActionResolver;
import com.jaldator.robot.android.controls.CyberRobotMain;
import com.jaldator.robot.android.utility.ContextApplication;
import com.jaldator.robot.android.utility.UtilityConnection;

public class AndroidLauncher extends AndroidApplication implements ActionResolver {

    /**
     * Set to this activity in onCreate and null before the first onCreate; it is static, so every
     * class reads the same activity.
     */
    public static Context context;

    /**
     * Request code sent with the single permission request made in requestAppPermissions.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        ContextApplication.getInstance().setContext(this);

        // onCreate runs on the UI thread, where the connection's Handler must be made.
        UtilityConnection utilityConnection = UtilityConnection.getInstance(this, null, null);
        utilityConnection.initUtilityConnection();
        utilityConnection.initBLEAdapter();
        utilityConnection.initBLE();
        utilityConnection.setLanguageMessage();

        requestAppPermissions();

        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        // An alpha channel lets the camera preview show through where the screens clear to alpha 0.
        config.r = 8;
        config.g = 8;
        config.b = 8;
        config.a = 8;
        // The game gets this activity as its ActionResolver and a camera control bound to this
        // activity; the camera2 control is null, so the screens are handed none.
        initialize(new CyberRobotMain(this, new AndroidDeviceCameraControl(this), null), config);
        // The GL view is made translucent and placed in the media overlay layer, so it draws above
        // the camera's SurfaceView while its alpha-0 pixels let the preview through; a view that
        // is not a SurfaceView is left as it is.
        if (graphics.getView() instanceof SurfaceView) {
            SurfaceView glView = (SurfaceView) graphics.getView();
            glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            glView.setZOrderMediaOverlay(true);
        }
    }

    private void requestAppPermissions() {
        // Runtime permission requests exist only from Android 6 (M); below it the manifest's
        // grants apply and nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        String[] permissions;
        // From Android 12 (S) scanning for and connecting to BLE devices need runtime permissions
        // of their own, so they join location and camera in the one request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA};
        }
        requestPermissions(permissions, REQUEST_PERMISSIONS);
    }

    @Override
    public void openBLESettings() {
        // Opens the system Bluetooth settings as a new activity over the game.
        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    @Override
    public void openExternalCamera() {
        // Starts whichever camera app handles the still-image action; the game keeps running
        // behind it.
        startActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
    }
}
