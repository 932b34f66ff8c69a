/*
 * Portrait scanner screen that reads a code from the live camera or from a gallery image and
 * returns its text with RESULT_OK. Camera setup follows the surface lifecycle. onResume makes a
 * new CameraManager and opens it at once if the surface still exists, or waits for surfaceCreated,
 * and onPause quits the CaptureHandler and closes the camera. After opening, the viewfinder's
 * screen position is mapped to camera-resolution coordinates as framingRect, whose size
 * returnResult reports. Gallery images are tried first as a pixel array and then as a whole
 * bitmap, with a toast if both fail.
 */
package com.renvovio.libscan.activity;

import camera.CameraManager;
import decode.BitmapDecoder;
import handler.CaptureHandler;
import handler.InactivityTimer;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;

import java.io.IOException;

public final class CaptureActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = CaptureActivity.class.getSimpleName();
    /**
     * Replaced on every onResume.
     */
    private CameraManager cameraManager;
    /**
     * Nulled in onPause and onResume so initCamera2 creates a fresh one for each opened camera.
     */
    private CaptureHandler captureHandler;
    private SurfaceView surfaceView = null;
    /**
     * Null until calculateFramingRect runs after the camera opens.
     */
    private Rect framingRect = null;
    /**
     * True between surfaceCreated and surfaceDestroyed; tells onResume whether it can open the
     * camera directly.
     */
    private boolean hasSurface = false;
    private InactivityTimer inactivityTimer;
    private TextView albumText;
    private LinearLayout containerLayout;
    private RelativeLayout viewfinderLayout;
    private ImageView scanLineView;
    private Button cancelButton;


    /**
     * Loads the image, converts it to a pixel array and decodes that, recycling the bitmap once
     * loaded. A failed load or decode returns false; a success returns the result and finishes the
     * activity.
     */
    private boolean decodeQrUri(ContentResolver cr, Uri uri) {
        Bitmap originBitmap = null;
        Result result = null;
        try {
            originBitmap = MediaStore.Images.Media.getBitmap(cr, uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (originBitmap != null) {
            int[] vals = BitmapDecoder.getPixels(originBitmap.getWidth(), originBitmap.getHeight(), originBitmap);
            result = BitmapDecoder.decodePixels(vals, originBitmap.getWidth(), originBitmap.getHeight());
            originBitmap.recycle();
        }

        if (result != null) {
            returnResult(result, new Bundle());
            return true;
        }
        return false;
    }

    /**
     * Fallback for images the pixel decode rejected: the same load and recycle steps, but the
     * whole bitmap goes to decodeBitmap.
     */
    private boolean decodeBarcodeUri(ContentResolver cr, Uri uri) {
        Bitmap originBitmap = null;
        Result result = null;
        try {
            originBitmap = MediaStore.Images.Media.getBitmap(cr, uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (originBitmap != null) {
            result = BitmapDecoder.decodeBitmap(originBitmap);
            originBitmap.recycle();
        }
        if (result != null) {
            returnResult(result, new Bundle());
            return true;
        }

        return false;
    }

    /**
     * Both OK and cancel finish the activity.
     */
    private void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(StringIds.cameraErrorTitle));
        builder.setMessage(getString(StringIds.cameraErrorMessage));
        builder.setPositiveButton(getString(StringIds.confirmButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();

            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                finish();

            }
        });
        builder.show();
    }

    /**
     * Reads the status bar height through reflection on the platform's internal dimension table;
     * any failure, such as a missing class or field, yields 0.
     */
    private int getStatusBarHeight() {
        Class<?> c = null;

        Object obj = null;

        java.lang.reflect.Field field = null;

        int x = 0, statusBarHeight = 0;

        try {

            c = Class.forName("com.android.internal.R$dimen");

            obj = c.newInstance();

            field = c.getField("status_bar_height");

            x = Integer.parseInt(field.get(obj).toString());

            statusBarHeight = getResources().getDimensionPixelSize(x);

        } catch (Exception e) {

            e.printStackTrace();

        }

        return statusBarHeight;

    }

    private void initCamera2(SurfaceHolder surfaceHolder) {
        // A null holder is rejected with an exception instead of opening the camera.
        if (surfaceHolder == null) {

            throw new IllegalStateException("No SurfaceHolder provided");

        }

        // Guards against a second open when both onResume and surfaceCreated reach here.
        if (cameraManager.isOpen()) {

            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");

            return;

        }

        try {

            cameraManager.open(surfaceHolder);
            if (captureHandler == null) {
                captureHandler = new CaptureHandler(this, cameraManager, 768);
            }
            // Needs getResolution from the opened camera, so it runs after open.
            calculateFramingRect();


        } catch (IOException ioe) {

            // Open failures and runtime errors both end in the error dialog, which finishes the
            // activity.
            Log.w(TAG, ioe);

            showCameraError();

        } catch (RuntimeException e) {

            Log.w(TAG, "Unexpected error initializing camera", e);

            showCameraError();

        }

    }

    /**
     * Scales each coordinate by camera size over container size. The resolution's x and y are
     * swapped to match the portrait screen. Example: resolution 1920x1080 and container 720x1280
     * give a 1.5 scale on both axes, so a 480x480 viewfinder at (120, 200) becomes Rect(180, 300,
     * 900, 1020).
     */
    private void calculateFramingRect() {
        int cameraX = cameraManager.getResolution().y;
        int cameraY = cameraManager.getResolution().x;

        int[] location = new int[2];
        viewfinderLayout.getLocationInWindow(location);

        int locationX = location[0];
        // Takes the status bar height out so y is counted from its lower edge; if reflection fails
        // nothing is taken out.
        int locationY = location[1] - this.getStatusBarHeight();

        int viewfinderWidth = viewfinderLayout.getWidth();
        int viewfinderHeight = viewfinderLayout.getHeight();
        int parentWidth = containerLayout.getWidth();
        int parentHeight = containerLayout.getHeight();

        // Multiplying before dividing leaves integer truncation to the last step; the container
        // must already have a non-zero size here.
        int x = locationX * cameraX / parentWidth;
        int y = locationY * cameraY / parentHeight;
        int width = viewfinderWidth * cameraX / parentWidth;
        int height = viewfinderHeight * cameraY / parentHeight;

        framingRect = new Rect(x, y, x + width, y + height);

    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public Rect getFramingRect() {
        return framingRect;
    }

    public Handler getHandler() {
        return captureHandler;
    }

    /**
     * framingRect must be set, since its width and height go into the result bundle alongside the
     * text.
     */
    public void returnResult(Result result, Bundle bundle) {
        inactivityTimer.onActivity();
        Intent resultIntent = new Intent();
        bundle.putInt("width", framingRect.width());
        bundle.putInt("height", framingRect.height());
        bundle.putString("result", result.getText());

        resultIntent.putExtras(bundle);
        this.setResult(RESULT_OK, resultIntent);
        CaptureActivity.this.finish();
    }

    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result is decoded whatever its request code, and data must carry the picked
        // image's URI.
        if (resultCode == RESULT_OK) {
            ContentResolver cr = getContentResolver();
            Uri uri = data.getData();


            // The bitmap decoder runs only if the pixel decoder fails, and the toast only if both
            // fail.
            if (!decodeQrUri(cr, uri)) {
                if (!decodeBarcodeUri(cr, uri)) {
                    Toast.makeText(this, getString(StringIds.decodeFailed), Toast.LENGTH_SHORT).show();
                }
            }
        }


    }

    @Override

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps the screen on while scanning.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Locks portrait, which the swapped axes in calculateFramingRect rely on.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(LayoutIds.capture);

        albumText = findViewById(ViewIds.albumText);
        surfaceView = findViewById(ViewIds.surfaceView);
        containerLayout = findViewById(ViewIds.containerLayout);
        viewfinderLayout = findViewById(ViewIds.viewfinderLayout);
        scanLineView = findViewById(ViewIds.scanLineView);
        cancelButton = findViewById(ViewIds.cancelButton);

        inactivityTimer = new InactivityTimer(this);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                CaptureActivity.this.finish();

            }

        });


        // Moves the scan line from the parent's top to 90% of its height every 4.5 seconds,
        // restarting from the top forever.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT,
                0.9f);
        animation.setDuration(4500);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.RESTART);
        scanLineView.startAnimation(animation);

        albumText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent2, 2); // 打开相册

            }
        });
    }

    @Override

    protected void onDestroy() {

        // Stops the inactivity timer for good; onPause only pauses it.
        inactivityTimer.shutdown();

        super.onDestroy();

    }

    @Override

    protected void onPause() {

        // The handler is quit and dropped before the camera closes.
        if (captureHandler != null) {

            captureHandler.quit();

            captureHandler = null;

        }

        inactivityTimer.onPause();

        cameraManager.close();

        // Without a surface, the callback added in onResume is still registered; removing it keeps
        // surfaceCreated from opening the camera while paused.
        if (!hasSurface) {

            SurfaceView surfaceView = (SurfaceView) findViewById(ViewIds.surfaceView);

            SurfaceHolder surfaceHolder = surfaceView.getHolder();

            surfaceHolder.removeCallback(this);

        }

        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new CameraManager on each resume, since onPause closed the old one.
        cameraManager = new CameraManager(getApplication());
        captureHandler = null;
        // A surface that survived the pause gets no new surfaceCreated call, so the camera is
        // opened here.
        if (hasSurface) {
            initCamera2(surfaceView.getHolder());
        } else {
            surfaceView.getHolder().addCallback(this);
        }
        inactivityTimer.onResume();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // The flag keeps a repeated callback from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera2(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume waits for surfaceCreated instead of using a dead holder.
        hasSurface = false;
    }
}
