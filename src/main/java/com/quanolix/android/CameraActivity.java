/*
 * Full-screen camera screen that shows a live preview, takes one JPEG on a tap or the camera key,
 * and then finishes. onResume and the surface callbacks all call startCamera, which opens the
 * camera only once the surface exists, has a size and has changed at least once. stopCamera undoes
 * this on pause, on surface loss or on error. A tap starts autofocus and the focus callback takes
 * the picture; the bytes are left in a static field for the caller, while the result intent
 * carries only the rotation. An inner orientation listener keeps the JPEG rotation in the camera
 * parameters in step with how the device is held, and the flash mode cycles and persists in shared
 * preferences.
 */
package com.quanolix.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.garronor.iomobile.mda.R;

/**
 * Acts as its own surface, key, click, autofocus, picture and shutter callback, so every camera
 * and input event arrives on this one instance.
 */
public class CameraActivity extends TrackedActivity
	implements SurfaceHolder.Callback, View.OnKeyListener, View.OnClickListener,
	           Camera.AutoFocusCallback, Camera.PictureCallback, Camera.ShutterCallback {
	
	/**
	 * Name of the private preferences file that keeps the chosen flash mode between launches.
	 */
	private final String CAMERA_ACTIVITY_SETTINGS = "CameraActivity";
	/**
	 * Tolerance for treating two long-to-short aspect ratios as equal when
	 * getBestMatchingPictureSize compares picture sizes.
	 */
	private final float ASPECT_EQUIVALENCE         = 0.02f;
	
	private SurfaceView view             = null;
	private Camera      camera           = null;
	/**
	 * Index of the opened camera; -1 until openCamera finds a back-facing one, and it stays -1
	 * when the no-argument Camera.open is used.
	 */
	private int         cameraId         = -1;
	
	/**
	 * Once setFlashMode has run this holds on, off or auto; the camera only gets it if the device
	 * lists it as supported.
	 */
	private String flashMode   = Camera.Parameters.FLASH_MODE_AUTO;
	private Button flashButton = null;
	private Button takePhotoButton = null;
	
	/**
	 * Requested picture size taken from the intent extras, 640 by 480 when they are absent.
	 */
	private int photoWidth      = 0;
	private int photoHeight     = 0;
	/**
	 * Computed on the first successful start and reused on every restart until onDestroy clears
	 * it.
	 */
	protected Camera.Size cameraPhotoSize;

	
	/**
	 * JPEG bytes of the last capture, shared by all instances; they outlive this activity until
	 * clearLastCaptureData is called.
	 */
	private static byte[] capturePhotoData;
	
	/** Code for synchronising the current orientation of the device */
	protected OrientationListener orientationListener;
	protected int deviceOrientation = -1;
	protected int cameraRotation = 0;
	protected boolean cameraRotationSet = false;
	
	/**
	 * isSurfaceCreated and surfaceChangeCount together gate startCamera: the camera opens only
	 * after surfaceCreated and at least one surfaceChanged.
	 */
	protected boolean isSurfaceCreated  = false;
	protected int surfaceChangeCount    = 0;
	/**
	 * Read by the orientation listener so that parameters are only pushed to a camera whose
	 * preview is running.
	 */
	private boolean previewRunning      = false;
	/**
	 * Set by shutter and cleared once the picture is requested, so a repeated or late focus
	 * callback takes no second photo.
	 */
	private boolean takePictureAfterFocus = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		//
		// Basic set up
		//
		// - remove the title bar
		// - set the format to translucent
		// - hide status bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The requestWindowFeature call above must come before setContentView, or Android throws.
		super.onCreate(savedInstanceState);
		
		super.setupTracking(this.getClass().getSimpleName());
		
		SharedPreferences prefs = this.getSharedPreferences(CAMERA_ACTIVITY_SETTINGS, MODE_PRIVATE);
		// Restores the last saved flash mode; a missing preference falls back to auto.
		flashMode = prefs.getString("flashMode", Camera.Parameters.FLASH_MODE_AUTO);
		
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.camera);
		
		setTitle(Language.get("Point.Camera.TapToTakePhoto"));
		
		//
		// Grab some views
		//
		view = (SurfaceView) findViewById( R.id.preview );
		view.getHolder().setKeepScreenOn(true);
		// Push buffers are needed for a camera preview on older Android releases and are ignored
		// on newer ones.
		view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// From here on the surface callbacks drive startCamera and stopCamera.
		view.getHolder().addCallback(this);
		
		// - on the surface view, set up a key listener for the button press (key code 27)
		// - to take a picture
		view.requestFocus();
		view.setOnKeyListener(this);
		// Tapping the preview itself also takes a photo, because onClick treats every view but the
		// flash button as the shutter.
		view.setOnClickListener(this);
		
		flashButton = (Button) findViewById(R.id.flashButton);
		
		takePhotoButton = (Button) findViewById(R.id.takePhotoButton);
		takePhotoButton.setText(Language.get("Point.Camera.TakePhoto"));
		takePhotoButton.setOnClickListener(this);
		
		flashButton.setOnClickListener(this);
		setFlashMode(flashMode); // set here now as when camera is opened this will change the flash for the preview
		
		//
		// read intent for information passed to the camera
		//
		photoWidth  = getIntent().getIntExtra("width", 640);
		photoHeight = getIntent().getIntExtra("height", 480);

		//
		// Orientation listener
		//
		this.orientationListener = new OrientationListener(Application.instance().getApplicationContext());
	}
	
	
	@Override
	public void onPause() {
		// Releases the camera so other apps can open it while this one is paused; the listener is
		// disabled so it stops reading the sensor.
		stopCamera();
		this.orientationListener.disable();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		this.orientationListener.enable();
		// May return early if the surface is not ready yet; surfaceCreated and surfaceChanged then
		// retry the start.
		startCamera(false);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Clearing the cached picture size makes the next start choose again from the intent
		// extras.
		this.cameraPhotoSize = null;
		this.orientationListener.disable();
		this.orientationListener = null;
		super.onDestroy();
	}
	
	/**
	 * Opens and configures the camera and starts the preview, or does nothing when it is already
	 * open or the surface is not ready. The picture size comes from getBestMatchingPictureSize and
	 * the preview size from getOptimalPreviewSize for the view's current size. The rotation comes
	 * from the orientation listener, and all of these go to the camera in one setParameters call
	 * before startPreview. Any failure, including a null camera, releases the camera and shows the
	 * exception text as a toast.
	 */
	private void startCamera(boolean newSurface) {
		if (camera != null) {
			return;
		}
		
		//
		// surfaceCreated may not be called before surfaceChanged when in landscape
		// cater for this...
		//
		if (view == null || view.getHolder() == null)
			return;
		
		if (view.getWidth() == 0 || view.getHeight() == 0) { // no size yet; will be called again in surfaceChanged
			return;
		}
		
		if (!isSurfaceCreated) { // we can't start the camera yet
			return;
		}
		
		if (surfaceChangeCount == 0){ // we can't start yet
			return;
		}

		try {
			openCamera();
			if (camera == null)
				throw new Exception("Failed to open camera");

			int width  = view.getWidth();
			int height = view.getHeight();
			
			// Changes to these parameters only take effect when setParameters is called further
			// down.
			Camera.Parameters params = camera.getParameters();
			
			//
			// Preview size
			//
			if (cameraPhotoSize == null)
				cameraPhotoSize = getBestMatchingPictureSize(params, photoWidth, photoHeight);

			// get the best size
			Camera.Size bestPreviewSize = getOptimalPreviewSize(width, height, params);
		
			params.setPictureSize(cameraPhotoSize.width, cameraPhotoSize.height);
	
			params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
	
			//
			// Flash
			//
			List<String> supportedFlashModes = params.getSupportedFlashModes();
			// A mode the device does not list, or a device with no flash list, leaves the camera's
			// own default.
			if (supportedFlashModes != null && supportedFlashModes.contains(flashMode))
				params.setFlashMode(flashMode);
			
			//
			// Start!
			//
			orientationListener.setCameraRotationInParameters(params);
			// The rotation is set first so it goes out in the same setParameters call; a -1
			// rotation, meaning no orientation is known yet, leaves it unset.
			camera.setParameters(params);
			
			camera.setPreviewDisplay(view.getHolder());
			camera.startPreview();
			
			// From now on the orientation listener may update the rotation on the live camera.
			previewRunning = true;
		}
		catch (Exception e) {
			// Releases whatever was opened, so a later start tries again from scratch.
			stopCamera();
			
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Stops the preview and releases the camera, swallowing any error; the field is set to null
	 * either way, so startCamera will reopen the camera.
	 */
	private void stopCamera() {
    	if (camera != null) {
    		try {
    			// Cleared first so the orientation listener stops touching a camera that is being
    			// released.
    			previewRunning = false;
    			camera.stopPreview();
    			camera.release();
    		}
    		catch (Throwable t) {}
    		camera = null;
    	}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		isSurfaceCreated = true;
		// Opens nothing yet if surfaceChanged has not run, because startCamera needs a non-zero
		// change count.
		startCamera(false);
	}

	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
		surfaceChangeCount++;
		
		// The first change only gives the new surface its size; later ones, such as after a
		// rotation, restart the camera so the preview size is chosen again for the new dimensions.
		if (surfaceChangeCount > 1)
			stopCamera();
		// This call will be repeated on rotation
		startCamera(true);
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder holder ) {
		stopCamera();
		// Resets both gates so the camera waits for a fresh surface and its first change.
		isSurfaceCreated   = false;
		surfaceChangeCount = 0;
	}

	@Override
	public boolean onKey( View view, int keyCode, KeyEvent event ) {
		// Consuming both down and up stops the system camera app from also reacting.
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			// Only the key-down press takes a photo, so a single press does not fire twice.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				shutter();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onClick( View view ) {
		// Every other clicked view, whether the take-photo button or the preview, acts as the
		// shutter.
		if (view == this.flashButton)
			changeFlashMode();
		else
			shutter();
	}
	
	/**
	 * Starts autofocus and leaves the capture to onAutoFocus; any error, including one thrown when
	 * no camera is open, is shown as a toast.
	 */
	private void shutter() {
		try {
			// the photo is taken once focusing completes, in onAutoFocus
			takePictureAfterFocus = true;
			camera.autoFocus(this);
		}
		catch (Throwable t) {
			Toast.makeText(this, t.toString(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onAutoFocus( boolean success, Camera camera ) {
		try {
			if (takePictureAfterFocus) { // the callback may be delayed
				// Captures whether or not focus succeeded; the shutter event goes to onShutter,
				// the raw data to DiscardCallback and the JPEG to onPictureTaken.
				camera.takePicture(this, new DiscardCallback(), this);
				takePictureAfterFocus = false;
			}
		}
		catch (Throwable t) {
			Toast.makeText(this, t.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onShutter() {
	}

	@Override
	public void onPictureTaken( byte[] data, Camera camera ) {
		// A null JPEG finishes without setting a result, so the caller gets the default cancelled
		// result.
		if (data != null) {
			final Intent intent = new Intent();
			// The bytes go into the static field, not the intent; the caller reads them through
			// getLastCaptureData.
			CameraActivity.capturePhotoData = data;
			
			// The key is the package name plus .orientation, and the value is 0, 90, 180 or 270,
			// or -1 if no orientation was known.
			intent.putExtra(Application.instance().getPackageName() + ".orientation", this.orientationListener.getCameraRotation());
			this.setResult(Activity.RESULT_OK, intent);
		}
		
		finish();
	}
	
	/**
	 * Raw-image callback that ignores its data; only the JPEG callback delivers a result.
	 */
	private class DiscardCallback implements Camera.PictureCallback {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};
	
	/**
	 * Cycles on to off to auto and back to on; any other stored mode moves to on.
	 */
	private void changeFlashMode() {
		if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode))
			setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		else if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode))
			setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		else
			setFlashMode(Camera.Parameters.FLASH_MODE_ON);
	}
	
	/**
	 * Records the mode, updates the button text, applies the mode to an open camera if the device
	 * supports it, and saves it. Any mode other than off or auto is stored as on, so the field
	 * holds only those three values afterwards. In onCreate the camera is still null, so there
	 * only the text and the preference change.
	 */
	private void setFlashMode(String mode) {
		String buttonString;
		
		//
		// 1. Set the flash mode private variable and button text on camera
		//
		this.flashMode = mode;
		
		if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF))
			buttonString = Language.get("Point.Camera.FlashButtonOff");
		else if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO))
			buttonString = Language.get("Point.Camera.FlashButtonAuto");
		else {
			buttonString = Language.get("Point.Camera.FlashButtonOn");
			flashMode = Camera.Parameters.FLASH_MODE_ON;
		}

		if (flashButton != null)
			flashButton.setText(buttonString);

		//
		// 2. set it on the camera if we are running
		//
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			List<String> supportedFlashModes = params.getSupportedFlashModes();
			if (supportedFlashModes != null && supportedFlashModes.contains(flashMode)) {
				params.setFlashMode(flashMode);
				camera.setParameters(params);
			}
		}

		//
		// 3. Save it in a preference
		//
		SharedPreferences.Editor editor = this.getSharedPreferences(CAMERA_ACTIVITY_SETTINGS, MODE_PRIVATE).edit();
		editor.putString("flashMode", flashMode);
		// commit writes synchronously, so the choice is saved before the method returns.
		editor.commit();
	}
	
	/**
	 * Picks the supported picture size, at least as large as the request, with the closest
	 * long-to-short ratio; ratios within ASPECT_EQUIVALENCE count as equal and the smaller area
	 * wins. For 640 by 480 (ratio 1.333) and sizes 640x480, 1280x720 and 2048x1536, 640x480 is
	 * taken first with a difference of 0. 1280x720 differs by 0.444 and is rejected, and 2048x1536
	 * ties on ratio but is larger, so 640x480 is returned.
	 */
	private Camera.Size getBestMatchingPictureSize(Camera.Parameters params, int photoWidth, int photoHeight) {
		List<Camera.Size> sizeList = params.getSupportedPictureSizes();
		// Sorted ascending by width and then height, so the last element is the widest size.
		Collections.sort(sizeList, new CameraSizeSorter());
		
		Camera.Size bestMatch = null;
		float ratioDiff = 0;
		
		float photoLongSide;
		float photoShortSide;
		if (photoWidth > photoHeight) {
			photoLongSide = photoWidth;
			photoShortSide = photoHeight;
		}
		else {
			photoLongSide = photoHeight;
			photoShortSide = photoWidth;
		}
		float targetRatio = photoLongSide/photoShortSide;
		
		for (Camera.Size size : sizeList) {
			// Width and height are compared as given, not as long and short sides.
			if (size.width >= photoWidth && size.height >= photoHeight) {
				float aRatioDiff;
				
				if (bestMatch == null) {
					float longSide;
					int shortSide;
					if (size.width > size.height) {
						longSide = size.width;
						shortSide = size.height;
					}
					else {
						longSide = size.height;
						shortSide = size.width;
					}
					ratioDiff = Math.abs((longSide/shortSide) - targetRatio);
					
					bestMatch = size;
				}
				else {
					float longSide;
					int shortSide;
					if (size.width > size.height) {
						longSide = size.width;
						shortSide = size.height;
					}
					else {
						longSide = size.height;
						shortSide = size.width;
					}
					aRatioDiff = Math.abs((longSide/shortSide) - targetRatio);
					
					// Replaces the current best only when the ratio is closer by more than the
					// tolerance.
					if (aRatioDiff < (ratioDiff - ASPECT_EQUIVALENCE)) {
						bestMatch = size;
						ratioDiff = aRatioDiff;
					}
					else if (Math.abs(aRatioDiff - ratioDiff) < ASPECT_EQUIVALENCE && (size.width*size.height) < (bestMatch.width*bestMatch.height)) {
						// Near-equal ratio and a smaller area: the smaller picture wins.
						bestMatch = size;
						ratioDiff = aRatioDiff;
					}
				}
			}
		}
		
		// When no size is big enough in both dimensions, the last and widest entry is used.
		if (bestMatch == null)
			bestMatch = sizeList.get(sizeList.size()-1);	// get largest, and it is always in this order. No check needed.
		
		return bestMatch;
	}
	
	/**
	 * Chooses a preview size for the view, treating it as landscape by swapping so that width is
	 * the longer side. Among sizes whose width/height ratio is within 0.05 of the view's, the one
	 * with the closest height wins. Ties keep the earlier, larger size, because the list is sorted
	 * descending and the test is strictly less. For a 1080x1920 view the target is 1920x1080
	 * (1.778): 1920x1080 beats 1280x720, and 640x480 (1.333) is skipped.
	 */
	private Camera.Size getOptimalPreviewSize(int width, int height, Camera.Parameters params) {
		if (width < height) {
			int temp = width;
			width = height;
			height = temp;
		}
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		// Descending order, so the largest width comes first.
		Collections.sort(sizes, Collections.reverseOrder(new CameraSizeSorter()));
		
        final double ASPECT_TOLERANCE = 0.05;
        double targetRatio = (double) width / height;
        
        Camera.Size optimalSize = null;
        
        if (sizes == null) return null;
 
        double minDiff = Double.MAX_VALUE;
        double minHeightDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - height) < minHeightDiff) {
                optimalSize = size;
                minHeightDiff = Math.abs(size.height - height);
            }
        }
        
        // The second pass ignores aspect ratio and goes by closest height alone.
        if (optimalSize == null) {
            minDiff  = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - height) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
        }
        
        return optimalSize;
	}
	
	/**
	 * Orders sizes by width and then by height, ascending; sizes equal in both compare as 0.
	 */
	public class CameraSizeSorter implements Comparator<Camera.Size> {
		@Override
		public int compare(Camera.Size lhs, Camera.Size rhs) {
			if (lhs.width > rhs.width)
				return 1;
			if (lhs.width < rhs.width)
				return -1;
			if (lhs.height > rhs.height)
				return 1;
			if (lhs.height < rhs.height)
				return -1;
			return 0;
		}
    }
	
	/**
	 * Returns the bytes stored by the last onPictureTaken, or null if there was no capture or it
	 * was cleared.
	 */
	public static byte[] getLastCaptureData() {
		return capturePhotoData;
	}
	
	public static void clearLastCaptureData() {
		// Drops the static reference, so the JPEG can be garbage collected once the caller is done
		// with it.
		capturePhotoData = null;
	}

	/**
	 * Computes the preview display rotation from the sensor mounting angle and the current camera
	 * rotation, applies it to the open camera and returns it. Before Gingerbread the sensor angle
	 * is taken as 90 and the camera as rear-facing. Example, rear camera with sensor 90 and camera
	 * rotation 90: degrees is 720 - 90 = 630, and (90 + 630) % 360 = 0.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public int setCameraDisplayOrientation() {
		// See the camera image orientation:
		// http://developer.android.com/reference/android/hardware/Camera.CameraInfo.html#orientation
		int result;

		int cameraScreenOrientation = 90;	// default top left
		boolean isFront = false;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(this.cameraId, info);
			cameraScreenOrientation = info.orientation;
			isFront = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		}

		// invert the camera rotation, keeping the value positive
		int degrees = 720 - this.orientationListener.getCameraRotation();
		
		// Starting from 720 keeps degrees at 450 or more, so the front-camera subtraction stays
		// non-negative before % 360.
		if (isFront)
		     result = (degrees - cameraScreenOrientation) % 360; // subtract the sensor orientation when front camera, add when rear
		else result = (cameraScreenOrientation + degrees) % 360;
		
		System.out.printf("display orientation = %d", result);
		
		// when front it is mirrored
		this.camera.setDisplayOrientation(result);
		
		return result;
	}
	
	/**
	 * Opens the first back-facing camera and records its index in cameraId. When none is found, or
	 * before Gingerbread, the no-argument Camera.open is used; it returns null on a device without
	 * a back-facing camera, and startCamera turns that into an error.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void openCamera() {
		cameraId = -1;
		
		// Fixed to true, so only the back-facing branch of the loop applies.
		boolean cameraFacingBack = true;
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// find the camera we want
			
			// Gingerbread version with the CameraInfo class
			final int CAMERA_COUNT = Camera.getNumberOfCameras();
		    final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		    for (int i = 0; i < CAMERA_COUNT; i++) {
		        Camera.getCameraInfo(i, cameraInfo);
		        if (cameraFacingBack) {
		            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
		            	cameraId = i;
		                break;
		            }
		        }
		        else {
		            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		            	cameraId = i;
		                break;
		            }
		        }
		    }
		    
			if (cameraId == -1)
				camera = Camera.open();
			else
				camera = Camera.open(cameraId);
		}
		else
			camera = Camera.open();
	}
	
	//
	// Class for synchronising the current orientation of the device
	//
    protected class OrientationListener extends OrientationEventListener
    {
    	/**
    	 * Whether the rotation for currentOrientation has already been pushed to the camera;
    	 * cleared whenever the orientation changes.
    	 */
    	boolean setOnCamera = false;
    	/**
    	 * Device orientation rounded to 0, 90, 180 or 270, or -1 before the first known reading.
    	 */
    	int currentOrientation = -1;
        public OrientationListener(Context context)
        {
            super(context);
        }

        /**
         * Rounds each reading to the nearest quarter and, once per change, writes the matching
         * rotation into the running camera's parameters.
         */
        @Override
        public void onOrientationChanged(int orientation)
        {
            if(orientation == ORIENTATION_UNKNOWN) return;
            
            // normalize orientation to quarters
            orientation = (orientation + 45) / 90 * 90;
            orientation = (orientation + 360) % 360;
            if (orientation != currentOrientation) {
            	// A new quarter lets the next event push the rotation again.
            	setOnCamera = false;
            	currentOrientation = orientation;
            }

            // Standard changes settings of the camera when the orientation changes
			if (camera != null && !setOnCamera && previewRunning) {
				if (this.currentOrientation >= 0) {
					Camera.Parameters params = camera.getParameters();
					this.setCameraRotationInParameters(params);
					camera.setParameters(params);
				}
			}
        }
        
        /**
         * Returns the picture rotation for the current device orientation: the sensor angle plus
         * the device angle for a rear camera, or minus it for a front one, wrapped into 0 to 270.
         * Returns -1 until an orientation is known. Example, rear sensor 90 with the device held
         * at 270: 360 wraps to 0.
         */
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public int getCameraRotation() {
        	if (this.currentOrientation < 0)
        		return -1;
        	
			// Rotation values: 0, 90, 180, 270
        	int angle = 0;
        	int cameraScreenOrientation = 90;	// default top left
        	boolean isFront = false;
        	
        	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
				android.hardware.Camera.getCameraInfo(cameraId, info);
				cameraScreenOrientation = info.orientation;
				isFront = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
			}
        	
			if (isFront)
			     angle = cameraScreenOrientation - this.currentOrientation;
			else angle = cameraScreenOrientation + this.currentOrientation;
			
			// Adding 360 keeps a negative front-camera difference in range before the modulo.
			angle = (angle + 360) % 360;
			
			return angle;
        }
        
        public int getCurrentOrientation() {
        	return currentOrientation;
        }
        
		/**
		 * Writes the rotation into params and marks it done for this orientation; the caller must
		 * still call camera.setParameters. Returns -1 and changes nothing when no orientation is
		 * known.
		 */
		public int setCameraRotationInParameters(Camera.Parameters params) {
			int angle = this.getCameraRotation();
			
			if (angle >= 0) {
				params.setRotation(angle);
				setOnCamera = true;
			}
			return angle;
		}
    };
}
