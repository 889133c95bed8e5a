/*
 * A layout that hosts one SurfaceView showing the camera preview, letterboxed to the aspect ratio
 * of a chosen preview size, with a translucent mask bitmap and green rectangles for detected faces
 * drawn over it. onMeasure picks the preview size from the camera's supported sizes, onLayout
 * centers the child surface using that size, and surfaceChanged calls refreshCamera to apply it,
 * start the preview and then start face detection. Face results arrive through the listener, are
 * stored in myfaces and trigger a redraw of the surface. The activity supplies orientation, facing
 * and landscape state, and is finished if the preview cannot start.
 */
package ims.mobile.common.video_record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Face;
import android.hardware.Camera.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple wrapper around a Camera and a SurfaceView that renders a centralized preview of the Camera
 * to the surface. We need to center the SurfaceView because not all devices have cameras that
 * support preview sizes at the same aspect ratio as the device's display.
 * 
 */
public class CameraPreview extends LinearLayout implements SurfaceHolder.Callback 
{
  private SurfaceHolder mHolder;
  private Camera mCamera;
  private List<Camera.Size> mSupportedPreviewSizes;
  private Camera.Size mPreviewSize;
  /**
   * Forces onLayout to re-center the child even when this view's bounds did not change; set after
   * a camera switch and cleared once layout has run.
   */
  private boolean needValidate;
  private PreviewSurface mSurfaceView;
  private VideoRecordActivity vra;
  
  private Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);;
  private Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);;
  /**
   * Mask drawn over the preview; starts as R.drawable.shadow and is replaced by setMaskPicture.
   */
  private Bitmap bitmap;
  /**
   * Reused by every onDraw and reset there, so no transform carries over between frames.
   */
  private Matrix matrix;
  
  private class PreviewSurface extends SurfaceView
  {
	  public PreviewSurface(Context context) 
	  {
		super(context);
		setZOrderMediaOverlay(true);
		// Without this, a SurfaceView skips onDraw and neither the mask nor the face boxes would
		// appear.
		setWillNotDraw(false);
	  }
	  
	  @Override 
	  public void onDraw(Canvas c)
	  {
	    super.onDraw(c);
	    float s,l,r,t;
	    float cw = c.getWidth();
	    float ch = c.getHeight();
	    
	    // On a wide canvas the bitmap is scaled to the canvas height and centered horizontally,
	    // with l and r its left and right edges; for example canvas 1000x500 and bitmap 400x400
	    // give s=1.25, width 500, l=250, r=750. Otherwise it is scaled to the width and centered
	    // vertically by t, and l stays 0 so the side bars are skipped.
	    if (ch < cw)
	    {
	      s = ch / (float) bitmap.getHeight(); 
	      r = bitmap.getWidth() * s;
	      l = (cw - r) / 2;
	      r += l;
	      t = 0;
	    }
	    else
	    {
	      s = cw / (float) bitmap.getWidth(); 
	      r = 0;
	      l = 0;
	      t = (ch - bitmap.getHeight() * s) / 2;
	    }
	    
	    
	    matrix.reset();
	    matrix.postScale(s, s);
	    matrix.postTranslate(l,t);
	    
	    c.drawBitmap(bitmap, matrix, framePaint);
	    
        // The margins beside the bitmap get the same translucent fill, so the whole surface
        // outside the mask is shaded.
        if (l > 0)
        {
	      c.drawRect(0,0,l,ch,framePaint);
	      c.drawRect(r,0,cw,ch,framePaint);
        }
        
        // t is positive only when the scaled bitmap is shorter than the canvas; if it is taller, t
        // is negative and no bars are drawn.
        if (t > 0)
        {
          c.drawRect(0,0,cw,t, framePaint);
          c.drawRect(0,ch - t,cw,ch, framePaint);
        }
        drawFaces(c);
	  }
	  
	  protected void drawFaces(Canvas canvas) 
	  { 
	    // Stays null until the first face detection callback, so nothing is drawn before then.
	    if( myfaces != null ) 
	    {
	      RectF bounds = new RectF();
	      Matrix matrix = new Matrix();
		  // Camera face rects lie in a -1000..1000 space on both axes, so the matrix mirrors for
		  // the front camera, rotates by the display orientation, scales 2000 units to the canvas
		  // size and moves the origin to the center; a face at (0,0) lands at the canvas center.
		  matrix.setScale(vra.getCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT? -1:1,1);
	      matrix.postRotate(vra.getCameraOrientation(true));
	      matrix.postScale( canvas.getWidth() / 2000f, canvas.getHeight() / 2000f ); 
	      matrix.postTranslate( canvas.getWidth() / 2f, canvas.getHeight() / 2f ); 
	      for( Face face : myfaces ) 
	      { 
		    bounds.set(face.rect); 
	        matrix.mapRect(bounds);
	        DebugMessage.println("b: " + face.rect.toShortString()); 
	        DebugMessage.println("a: " + bounds.toShortString()); 
	  	    canvas.drawRect( bounds, facePaint);	        
	      }
	    }
	  }
  }
  
  /**
   * Null until onMeasure has run with a supported size list.
   */
  public Camera.Size getmPreviewSize() {
	  return mPreviewSize;
  }

  public CameraPreview(VideoRecordActivity vra, Camera camera) 
  {
    super(vra);
    this.vra = vra;
    setCamera(camera);
    mSurfaceView = new PreviewSurface(vra);
    addView(mSurfaceView);
    mHolder = mSurfaceView.getHolder();
    mHolder.addCallback(this);
    // Push buffers is the surface type older Android versions need for a camera preview.
    mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    
    // Alpha 60 black; it is also the paint used for drawBitmap, so the mask is drawn at that alpha
    // too.
    framePaint.setColor(Color.argb(60,0,0,0));
    framePaint.setStrokeWidth( 1);
    framePaint.setStyle(Paint.Style.FILL);
    framePaint.setStrokeMiter(10);
    
    facePaint.setColor(Color.GREEN);
    facePaint.setStrokeWidth( 3 ); 
    facePaint.setStyle(Style.STROKE);
    facePaint.setStrokeMiter(10);
    
    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shadow);
    matrix = new Matrix();
  }

  private void setCamera(Camera camera) 
  {
	
    mCamera = camera;
    // onMeasure only picks a preview size once this list has been stored.
    mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
    for (Camera.Size s: mSupportedPreviewSizes)
    	DebugMessage.println("preview:"+s.width+"/"+s.height);
    
  }
  
  private void setFaceDetectionListener()
  {
	  mCamera.setFaceDetectionListener(new MyFaceDetectionListener());
  }

  public void startFaceDetection()
  {
      // Try starting Face Detection
	   Camera.Parameters params = mCamera.getParameters();
	   DebugMessage.println("MaxNumDetectedFaces:"+params.getMaxNumDetectedFaces());
	   
	    // start face detection only *after* preview has started
	    if (params.getMaxNumDetectedFaces() > 0){
	        // camera supports face detection, so can start it:
	        mCamera.startFaceDetection();
	    }
  }
  
  public void surfaceCreated(SurfaceHolder holder) 
  {
  }

  public void surfaceDestroyed(SurfaceHolder holder) 
  {
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
  {
	  DebugMessage.println("width:"+width+" height:"+height);
	  // Each surface size change reapplies parameters on the same camera.
	  refreshCamera(mCamera, false);
  }
  
  public void refreshCamera(Camera camera, boolean changeCamera)
  {
      // With no surface yet there is nothing to attach the preview to, so nothing is stopped or
      // restarted.
      if (mHolder.getSurface() == null)
      {
        // preview surface does not exist
        return;
      }

      // stop preview before making changes
      try 
      {
          // Failures are ignored, e.g. when no preview was running.
          mCamera.stopPreview();
      } 
      catch (Exception e)
      {
        
      }

      // start preview with new settings
      try 
      {
    	  DebugMessage.println("change camera:"+changeCamera); 
    	  // On a switch the new camera and its size list are stored and a new layout is requested;
    	  // setCameraParams is not called on this path, so the preview starts with the size the
    	  // camera already has.
    	  if (changeCamera)
    	  {
    	    setCamera(camera);
    	    setNeedValidate();
    	    mSurfaceView.requestLayout();
    	  }
    	  else
    	  	setCameraParams(); 
          mCamera.setPreviewDisplay(mHolder);
          mCamera.startPreview();
          startFaceDetection();
      } 
      catch (Exception e)
      {
    	  DebugMessage.println(e);
          DebugMessage.println("Error starting camera preview: " + e.getMessage());
          // The camera is released and the activity closed, so the view does not keep using a
          // camera that failed to start.
          if (mCamera != null){
              mCamera.release();
              mCamera = null;
              vra.finish();
          }
      }
  
  }

  public void setNeedValidate()
  {
	needValidate = true;
  }
  
    
  public void setCameraParams()
  {
    // The same orientation is used in drawFaces, so the face boxes turn with the preview.
    int rotation = vra.getCameraOrientation(true);
    mCamera.setDisplayOrientation(rotation);
    DebugMessage.println("orientation:"+rotation+" width:"+mPreviewSize.width+" height:"+mPreviewSize.height);
    Camera.Parameters parameters = mCamera.getParameters();
    // Reads the size chosen in onMeasure, so measurement must have run first.
    parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
    setFaceDetectionListener();
    mCamera.setParameters(parameters);
  }
  
  /**
   * Prefers continuous-picture focus, then continuous-video; the empty string marks that neither
   * is supported, in which case the focus mode is left unchanged and false is returned.
   */
  private boolean startContinuousAutoFocus(Camera.Parameters parameters)
  {
    String ftm = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
    List<String> focusModes = parameters.getSupportedFocusModes();
    List<String> focusModesPrint = new ArrayList<String>(focusModes); 
    DebugMessage.println(focusModesPrint+" def:"+parameters.getFocusMode());
      if (!focusModes.contains(ftm))
    	ftm = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
      if (!focusModes.contains(ftm))
    	ftm = "";
      
    if (!ftm.equals(""))
    	parameters.setFocusMode(ftm);
    return !ftm.equals("");
  }
 
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
  {
    // We purposely disregard child measurements because act as a
    // wrapper to a SurfaceView that centers the camera preview instead of stretching it.
    final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
    if (mSupportedPreviewSizes != null) 
    {
      // In portrait, width and height are swapped so the view is matched in the same orientation
      // as the camera's sizes.
      if (vra.isLandscape()) 
      {
        mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width, height);
      } 
      else 
      {
        mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, height, width);
      }
    }
   	// The view always takes the full size its parent allows; only the child is fitted to the
   	// preview ratio.
   	setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // mPreviewSize must already be set by onMeasure, since it is read without a null check.
    if ((needValidate || changed) && (getChildCount() > 0)) {
      final View child = getChildAt(0);

      final int width = r - l;
      final int height = b - t;

      int oPreviewWidth=0;
      int oPreviewHeight=0;
      if (vra.isLandscape())
      {
        oPreviewWidth = mPreviewSize.width;
        oPreviewHeight = mPreviewSize.height;
      }
      else
      {
        oPreviewWidth = mPreviewSize.height;
        oPreviewHeight = mPreviewSize.width;
      }

      // Center the child SurfaceView within the parent.
      if (width * oPreviewHeight > height * oPreviewWidth) 
      {
        final int scaledChildWidth = height * oPreviewWidth / oPreviewHeight;
        child.layout((width - scaledChildWidth) / 2, 0,(width + scaledChildWidth) / 2, height);
      } else {
        final int scaledChildHeight = width * oPreviewHeight / oPreviewWidth;
        child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
      }
      needValidate=false;
    }
      
  }

  private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) 
  {
    final double ASPECT_TOLERANCE = 0.1;
    // Ratios are height over width, the same way round as size.height/size.width in the loop.
    double targetRatio = (double) h / w;

    if (sizes == null) return null;

    Size optimalSize = null;
    double minDiff = Double.MAX_VALUE;

    int targetHeight = h;

    // Try to find an size match aspect ratio and size
    for (Size size : sizes) 
    {
       double ratio = (double) size.height / size.width;
       // Among sizes within 0.1 of the target ratio, keeps the one whose height is closest to h;
       // the strict comparison keeps the first on ties. For w=1920, h=1080, sizes 1280x720
       // (differs by 360) and 1920x1080 (differs by 0) both match the ratio, and 1920x1080 wins.
       if ((Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE) && (Math.abs(size.height - targetHeight) < minDiff)) 
       {
          optimalSize = size;
          minDiff = Math.abs(size.height - targetHeight);
       }
    }

    // Cannot find the one match the aspect ratio, ignore the requirement
    if (optimalSize == null) 
    {
       minDiff = Double.MAX_VALUE;
       for (Size size : sizes) 
       {
          if (Math.abs(size.height - targetHeight) < minDiff) 
          {
             optimalSize = size;
             minDiff = Math.abs(size.height - targetHeight);
          }
       }
    }
    return optimalSize;
  }

  class MyFaceDetectionListener implements Camera.FaceDetectionListener
  {
    @Override
    public void onFaceDetection(Face[] faces, Camera arg1) 
    {
       DebugMessage.println("faces detected: "+ faces.length);
       if (faces.length > 0) 
       {
          DebugMessage.println("face detected: "+ faces.length +
             " Face 1 Location X: " + faces[0].rect.centerX() +
                                      "Y: " + faces[0].rect.centerY() );
       }
       // The array is shared with drawFaces; an empty array clears the boxes on the next draw, and
       // postInvalidate schedules that draw on the UI thread.
       myfaces = faces;
	   mSurfaceView.postInvalidate();
    }
  }
  
  public Face[] myfaces;
  
  public void setMaskPicture(File file)
  {
	  // decodeFile returns null for a missing or unreadable image, in which case the default mask
	  // is restored; the change shows on the next redraw.
	  bitmap = BitmapFactory.decodeFile(file.getPath());
	  if (bitmap == null)
		  bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shadow);
  }

}
