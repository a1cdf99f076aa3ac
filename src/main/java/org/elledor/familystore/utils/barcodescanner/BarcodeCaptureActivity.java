/*
 * Scans QR codes from the live camera preview and hands the first decoded text back to the
 * activity that started it. The camera opens on resume once permission is granted and is released
 * on pause. The preview starts only when both the camera and the surface exist, so whichever of
 * startCamera or surfaceCreated comes second calls startPreview. Each preview frame is decoded
 * with ZXing inside the callback: a hit sets the result and finishes, and a miss waits for the
 * next frame.
 */
package org.elledor.familystore.utils.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

import org.elledor.familystore.models.PDRepo;

/**
 * Shows the camera preview and decodes QR codes from its frames. The first code found is returned
 * with result CommonStatusCodes.SUCCESS and the extra "Barcode"; backing out returns no data.
 * Extras: "AutoFocus" and "UseFlash".
 */
public class BarcodeCaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Request code for the camera permission prompt; onRequestPermissionsResult re-checks the
     * permission itself rather than comparing this code.
     */
    private static final int CAMERA_REQUEST = 1;

    /**
     * One reader is reused across frames, which is why it is reset after every decode attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera = null;
    /**
     * Read back once the parameters are applied; onPreviewFrame sizes the luminance source from
     * it, so frames must match this size.
     */
    private Camera.Size previewSize = null;
    /**
     * Set only while the preview surface exists; null means the preview cannot start yet.
     */
    private SurfaceHolder surface = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);

        // Without permission the camera stays closed here and in onResume; a grant in
        // onRequestPermissionsResult opens it.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        // Releases the camera before leaving the foreground so other apps can open it; the next
        // onResume opens it again.
        stopCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial finishes without setting a result, so the caller gets no data, as when backing
        // out.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            finish();
        }
    }

    private void startCamera() {
        // Guards against a second open when both onResume and the permission grant call in.
        if (camera != null) return;
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous-picture focus is used only when the caller asked for AutoFocus and the camera
        // lists that mode; otherwise the default focus mode stays.
        if (getIntent().getBooleanExtra("AutoFocus", false) && focusModes != null
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (getIntent().getBooleanExtra("UseFlash", false) && flashModes != null
                && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        // Parameters are applied before the preview size is read back, so previewSize is the size
        // the camera will actually deliver.
        camera.setParameters(parameters);
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        // If the surface was created first, start now; otherwise surfaceCreated starts the
        // preview.
        if (surface != null) startPreview();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surface);
            camera.startPreview();
        } catch (IOException e) {
            PDRepo.instance().logException("BarcodeCaptureActivity.startPreview", e);
        }
    }

    private void stopCamera() {
        if (camera == null) return;
        // Clearing the callback first keeps frames from reaching onPreviewFrame while the camera
        // is being released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Preview frames come in the default NV21 format, whose first width x height bytes are the
     * luminance that ZXing reads.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // After a successful decode has called finish, later frames are skipped so the result is
        // not set again.
        if (isFinishing()) return;
        try {
            // Reads the whole frame from offset 0,0 with no crop, for example all 640 x 480
            // pixels; the final false leaves the image unmirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                    0, 0, previewSize.width, previewSize.height, false);
            // Only displayValue is filled in; the other Barcode fields keep their defaults.
            Barcode barcode = new Barcode();
            barcode.displayValue = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
            finish();
        } catch (ReaderException e) {
            // no QR code in this frame; wait for the next one
        } finally {
            // Runs after both hit and miss, so the reader carries no state from one frame to the
            // next.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so that startCamera can attach the preview if the camera opens later.
        surface = holder;
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        // Stops the preview but keeps the camera open; a new surface restarts the preview through
        // surfaceCreated.
        if (camera != null) camera.stopPreview();
    }
}
