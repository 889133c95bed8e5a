package ims.mobile.common.barcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans a barcode with the camera. One preview frame at a time is decoded on a worker thread, and
 * the next frame is asked for only when that fails. The first decoded text is returned with
 * RESULT_OK as the String extra "BARCODE_RESULT"; back returns RESULT_CANCELED.
 */
public class BarcodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	private boolean surfaceReady = false;
	private TextView scanText;
	/**
	 * Clockwise degrees by which the preview is turned to appear upright on the screen.
	 */
	private int orientation;
	private final MultiFormatReader reader = new MultiFormatReader();
	private final ExecutorService decoder = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode);
		scanText = (TextView) findViewById(R.id.scanText);
		holder = ((SurfaceView) findViewById(R.id.cameraPreview)).getHolder();
		holder.addCallback(this);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = openCamera();
			if (surfaceReady) {
				startPreview();
			}
		} catch (Exception e) {
			DebugMessage.println(e);
			Toast.makeText(this, getString(R.string.quest_cameraNotReady), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		decoder.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Opens the first back-facing camera, or the first camera when none faces back.
	 */
	private Camera openCamera() {
		int id = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				id = i;
			}
		}
		Camera.getCameraInfo(id, info);
		// Surface.ROTATION_0..270 are 0..3
		int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			orientation = (360 - (info.orientation + degrees) % 360) % 360;
		} else {
			orientation = (info.orientation - degrees + 360) % 360;
		}

		Camera c = Camera.open(id);
		c.setDisplayOrientation(orientation);
		Camera.Parameters params = c.getParameters();
		if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			c.setParameters(params);
		}
		DebugMessage.println("barcode camera:" + id + " orientation:" + orientation);
		return c;
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			camera.setOneShotPreviewCallback(this);
		} catch (IOException e) {
			DebugMessage.println(e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (camera != null) {
			camera.stopPreview();
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		final Camera.Size size = cam.getParameters().getPreviewSize();
		decoder.execute(() -> {
			final String text = decode(data, size.width, size.height);
			runOnUiThread(() -> onDecoded(text));
		});
	}

	private void onDecoded(String text) {
		// Without a camera the activity has paused; the next resume starts scanning again.
		if (camera == null) {
			return;
		}
		if (text == null) {
			camera.setOneShotPreviewCallback(this);
			return;
		}
		DebugMessage.println("barcode:" + text);
		scanText.setText(text);
		setResult(RESULT_OK, new Intent().putExtra("BARCODE_RESULT", text));
		finish();
	}

	/**
	 * Decodes the luminance (Y) plane that starts an NV21 frame. A frame lying across the screen
	 * is first turned upright, because 1D codes are read along the rows.
	 *
	 * @return the text, or null when no barcode was found
	 */
	private String decode(byte[] data, int width, int height) {
		if (orientation % 180 != 0) {
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					rotated[x * height + height - 1 - y] = data[y * width + x];
				}
			}
			data = rotated;
			int w = width;
			width = height;
			height = w;
		}
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}
}
