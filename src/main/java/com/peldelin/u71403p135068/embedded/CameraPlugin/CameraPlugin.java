/*
 * Activity module that shows a live camera preview, captures a JPEG into the widget's cache and
 * then switches to a sharing screen. create() reads the Widget extra, parses its XML with
 * CameraParcer, opens the camera and sizes the preview through configureCamera. The capture button
 * calls takePicture. Its callback, mPicture, saves the bytes, releases the camera, sets
 * cameraState to SHARING and posts LOAD_IMAGE_SHARING. Error toasts and control visibility go
 * through handler, which also runs a countdown that hides the share button after a few idle
 * seconds.
 */
package com.peldelin.u71403p135068.embedded.CameraPlugin;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.peldelin.u71403p135068.AppBuilderModule;
import com.peldelin.u71403p135068.R;
import com.peldelin.u71403p135068.Widget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CameraPlugin extends AppBuilderModule {

    /**
     * Request codes passed to startActivityForResult and told apart in onActivityResult.
     */
    private final int CAMERA_REQUEST = 1888;
    private final int EMAIL_SEND = 1889;
    /**
     * Message codes for handler. Each must be distinct, because handleMessage switches on
     * message.what.
     */
    private final int INITIALIZATION_FAILED = 0;
    private final int NEED_INTERNET_CONNECTION = 1;
    private final int NO_IMAGE = 2;
    private final int CHECK_CONTROLS_STATE = 3;
    private final int SHOW_BUTTON = 4;
    private final int HIDE_BUTTON = 5;
    private final int HAVE_NO_CAMERA = 6;
    private final int LOAD_IMAGE_SHARING = 7;
    private String cachePath = "";
    private String imageFileName = "";
    private ImageView imageView = null;
    private ImageView photoButton = null;
    private Button btnShare = null;
    private Button btnTakeImg = null;
    private Bitmap image = null;
    private Widget widget = null;
    private String imagePath = "";
    private File imageFile = null;
    private File pictureFile = null;
    private CameraParcer parser = null;
    private Camera camera = null;
    private RelativeLayout previewLayout = null;
    private RelativeLayout root = null;
    private CameraPreview preview = null;
    /**
     * Seconds remaining before the share button is hidden. showButton resets it and
     * checkControlsState counts it down.
     */
    private int activeTime = 4;
    private boolean wasCapture = false;
    private boolean cameraStarting = false;
    
    /**
     * CAPTURING until a picture is saved, then SHARING. configureCamera and onConfigurationChanged
     * touch the camera only while capturing.
     */
    private State cameraState = State.CAPTURING;
    private static enum State { CAPTURING, SHARING }

    @Override
    public void create() {
        setContentView(R.layout.camera_preview);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent currentIntent = this.getIntent();
        widget = (Widget) currentIntent.getExtras().getSerializable("Widget");

        if (widget == null) {
            // A missing widget and empty plugin XML are handled the same way: a toast, then
            // finish() five seconds later.
            handler.sendEmptyMessageDelayed(INITIALIZATION_FAILED, 100);
        } else if (widget.getPluginXmlData().length() == 0) {
            handler.sendEmptyMessageDelayed(INITIALIZATION_FAILED, 100);
        } else {
            /* Set cache path. Cache path will be set as
             * "widget-cache-path"/camera-"widget-order" */
            cachePath = widget.getCachePath() + "/camera-" + widget.getOrder();
            photoButton = (ImageView) findViewById(R.id.btn_camera_capture);
            photoButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The shutter sound plays right after the capture request; the saved image
					// arrives later in mPicture.
					camera.takePicture(null, null, mPicture);
					MediaPlayer mp = MediaPlayer.create(CameraPlugin.this, R.raw.camera_shot_sound);
					mp.setVolume(10, 10);
					mp.start();
				}
            	
            });
            
            LinearLayout panel = (LinearLayout) findViewById(R.id.camera_panel);
            // mutate() gives this view its own drawable state, so setting alpha to 130 of 255
            // (about half opaque) leaves other users of the same background unchanged.
            panel.getBackground().mutate().setAlpha(130);
            /* Parse plugin XML data */
            parser = new CameraParcer(widget.getPluginXmlData());
            parser.parse();

            /* Initialization camera */
            try{
            	// Camera.open can throw, for example when the camera is busy, or return null when
            	// there is no back-facing camera. Both cases reach the null check below.
            	camera = Camera.open();
            } catch (Exception e) {
            	Log.w(CameraPlugin.class.getSimpleName(), e.getMessage());
            }    
            if (camera == null) {
                // Returns before the preview is created, so the other camera-dependent fields stay
                // null while the activity finishes.
                handler.sendEmptyMessage(HAVE_NO_CAMERA);
                return;
            }
            preview = new CameraPreview(this, camera);
            previewLayout = (RelativeLayout) findViewById(R.id.camera_preview);
            previewLayout.addView(preview);
            configureCamera();
        }
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ){
        // Result of the system capture intent launched by startCamera. The full image is decoded
        // from the returned content URI, shown, and saved as <cache>/images/img.jpg at JPEG
        // quality 100, replacing any earlier file. All failures are silently ignored.
        if(requestCode == CAMERA_REQUEST){
	        try{
	        	Bitmap bitmap = (Bitmap) data.getExtras().get("data");
	        	Uri curl = data.getData();
	        	image = BitmapFactory.decodeStream(this.getContentResolver().openInputStream(curl));
	        	imageView.setImageBitmap(image);
                
	        	/* Save image */
                imagePath = widget.getCachePath() + "/images/";
                File imageFilePath = new File(imagePath);
                imageFilePath.mkdirs();
                imageFile = new File(imagePath + "img.jpg");

                if( imageFile.exists() )
                	imageFile.delete();
                
                if( imageFile.createNewFile() ) {
                    FileOutputStream outStream = new FileOutputStream(imagePath + "img.jpg");

                    image.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                    outStream.flush();
                    outStream.close();                	
                }
			
                /* Set properties */
                this.cameraStarting = false;
                this.wasCapture     = true;
                showButton();
                
        	}catch(Exception e){
        		
        	}
        }else if (requestCode == EMAIL_SEND){
            // Shown on any return from the e-mail intent, whatever the resultCode.
            Toast.makeText(CameraPlugin.this, "Email was send.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After a capture the camera has been released, so reconfiguring is skipped once the state
        // is SHARING.
        if (cameraState == State.CAPTURING)
            configureCamera();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void destroy() {
        if (camera != null) {
            try {
                    // After a capture, mPicture has already released the camera, so these calls
                    // can throw. The empty catch makes sure super.destroy() still runs.
                    camera.stopPreview();
                    camera.release();
            } catch(Exception e) {
            }
        }
        super.destroy();
    }

    private void configureCamera() {
        if (cameraState != State.CAPTURING)
            return;
        // The preview is stopped before the display orientation changes.
        camera.stopPreview();
    	int degree = 0;
    	int rotate = 0;
        int surfRotation = ((WindowManager)
                getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
 		// Maps display rotation to camera orientation: ROTATION_0 gives 90, ROTATION_90 gives 0,
 		// ROTATION_180 gives 270, and ROTATION_270 gives 180. The same angle is used for the
 		// on-screen preview and for the saved picture's rotation parameter.
 		if (surfRotation == Surface.ROTATION_0) {
			degree = 90;
			rotate = 90;
    	}
 		else 
 			if (surfRotation == Surface.ROTATION_90	) {
 				degree = 0;
 				rotate = 0;
 				
 			}
 		else 
 			if (surfRotation == Surface.ROTATION_180) {
 				degree = 270;
 				rotate = 270;
 				
 			}
 		else 
 			if (surfRotation == Surface.ROTATION_270) {
 				degree = 180;
 				rotate = 180;
 				
 			}
    	 
           camera.setDisplayOrientation(degree);
          
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(rotate);
            camera.setParameters(parameters);
            
            Display display = getWindowManager().getDefaultDisplay();
            // Margins of 20 px in height and 10 px in width are reserved, plus another 50 px of
            // height when an ad view is shown.
            int screenHeight = display.getHeight() - 20;
            int screenWidth = display.getWidth() - 10;
            if (hasAdView())
                    screenHeight -=50;            
            Camera.Size cameraImageSize = camera.getParameters().getPictureSize();
            int imgHeight = cameraImageSize.height;
            int imgWidth = cameraImageSize.width;
            // In the two portrait rotations a landscape picture size is swapped, so the aspect
            // ratio matches the upright preview.
            if ((surfRotation == Surface.ROTATION_0 || surfRotation == Surface.ROTATION_180) && 
                            imgHeight < imgWidth) {
                    int tmp = imgHeight;
                    imgHeight = imgWidth;
                    imgWidth = tmp;
            }
            float hightCoef = screenHeight / (float)imgHeight;
            float widthCoef = screenWidth / (float)imgWidth;
            int newHeight;
            int newWidth;
            // Scales by the smaller ratio so the preview fits inside the available area. Example:
            // a 1080x1920 display gives 1070x1900, and a 4000x3000 picture at ROTATION_0 becomes
            // 3000 wide by 4000 high. hightCoef is 0.475 and widthCoef is about 0.357, so the
            // preview is 1070 wide and 1426 high.
            if (hightCoef < widthCoef) {
                    newHeight = screenHeight;
                    newWidth  = (int) (imgWidth * hightCoef);
            } else {
                    newWidth  = screenWidth;
                    newHeight = (int) (imgHeight * widthCoef);
            }
            preview.setLayoutParams(new RelativeLayout.LayoutParams(newWidth, newHeight));     
    }
    
    /**
     * Writes the raw JPEG bytes from takePicture to <cachePath>/image.jpg. After a successful
     * write it releases the camera, posts LOAD_IMAGE_SHARING and sets the state to SHARING. If the
     * write fails, the error is logged and the state stays CAPTURING.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {            
            pictureFile = new File(cachePath + "/image.jpg");

            if (pictureFile == null) 
                return;
            /* Create path to file */
            pictureFile.mkdirs();

            /* Check existing file */
            if (pictureFile.exists())
                pictureFile.delete();
            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                fos.write(data);
                fos.close();
                camera.release();
                /* Load image sharing */
                handler.sendEmptyMessage(LOAD_IMAGE_SHARING);
                cameraState = State.SHARING;
            } catch (Exception e) {
            	Log.w(CameraPlugin.class.getSimpleName(), e.getMessage() );
            }
        }
    };
    
    /**
     * Runs on the thread that created the activity, so every UI change triggered from callbacks
     * and timers happens there.
     */
    private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case INITIALIZATION_FAILED:
                        Toast.makeText(CameraPlugin.this, "Cannot initialize Camera plugin.", Toast.LENGTH_LONG).show();
                        // Leaves the toast visible for five seconds, then closes the plugin.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                CameraPlugin.this.finish();
                            }
                        }, 5000L);
                        break;
                    case NEED_INTERNET_CONNECTION:
                        Toast.makeText(CameraPlugin.this, "To share data, you must have an Internet connection.", Toast.LENGTH_LONG).show();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                CameraPlugin.this.finish();
                            }
                        }, 5000L);
                        break;
                    case NO_IMAGE:
                        Toast.makeText(CameraPlugin.this, "You must take a picture before sharing.", Toast.LENGTH_LONG).show();
                        break;
                    case CHECK_CONTROLS_STATE:
                        checkControlsState();
                        break;
                    case SHOW_BUTTON:
                        showButton();
                        break;
                    case HIDE_BUTTON:
                        hideButton();
                        break;
                    case HAVE_NO_CAMERA:
                        Toast.makeText(CameraPlugin.this, "Yuor device have no camera.", Toast.LENGTH_LONG).show();
                        // Unlike the other error cases, this finishes the activity immediately.
                        CameraPlugin.this.finish();
                        break;
                    case LOAD_IMAGE_SHARING:
                        loadImageSharing();
                        break;
                }
            }
    };
	
    /**
     * Method load VIEW with sharing controls
     */
    private void loadImageSharing(){
        // Replaces the whole content view with the sharing layout, so the preview views from
        // camera_preview are no longer on screen.
        setContentView(R.layout.camera_main);
        imageView = (ImageView) findViewById(R.id.camera_photo);
        
        try{
        	// If decoding fails, image keeps its previous value. While it is null, either share
        	// button posts NO_IMAGE instead of sharing.
        	image = BitmapFactory.decodeStream(new FileInputStream(pictureFile));            		
    	}catch(Exception e){
    		
    	}
    	imageView.setImageBitmap(image);
    	imageView.setOnClickListener(new View.OnClickListener(){

            public void onClick(View arg0) {
                showButton();
            }
    		
    	});
        btnShare  = (Button) findViewById(R.id.btn_camera_share);
        btnShare.setText(parser.getButtonLabel());
        if (parser.getButtonType().equalsIgnoreCase("share"))
        btnShare.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View arg0) {
                        if (image == null) {
                            handler.sendEmptyMessage(NO_IMAGE);
                        } else {
                            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                            NetworkInfo ni = cm.getActiveNetworkInfo();
                            if (ni != null && ni.isConnectedOrConnecting()) {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("image/*");
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pictureFile));
                                startActivity(Intent.createChooser(intent, parser.getButtonLabel()));
                            } else {
                                handler.sendEmptyMessage(NEED_INTERNET_CONNECTION);
                            }
                        }
                    }
            });
        else
        	btnShare.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    if (image == null) {
                        handler.sendEmptyMessage(NO_IMAGE);
                    } else {
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo ni = cm.getActiveNetworkInfo();
                        if (ni != null && ni.isConnectedOrConnecting()) {
                        	
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/html");
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {parser.getEmail()});
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pictureFile));
                            startActivityForResult(intent, EMAIL_SEND);
                        } else {
                            handler.sendEmptyMessage(NEED_INTERNET_CONNECTION);
                        }
                    }
                }
        	});
        
        showButton();
    }
    
    /**
     * Private method that start camera 
     */
    private void startCamera() {
        // The result returns through onActivityResult with CAMERA_REQUEST, which clears
        // cameraStarting again.
        Intent cIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        this.cameraStarting = true;
        startActivityForResult(cIntent, CAMERA_REQUEST);
    }
    
    /**
     * Method hide share button
     */
    private void hideButton(){
    	btnShare.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Method show share button
     */
    private void showButton(){
    	btnShare.setVisibility(View.VISIBLE);
    	// Restarts the idle countdown each time the button is shown, for example when the photo is
    	// tapped.
    	activeTime = 4;
    	checkControlsState();
    }
    
    /**
     * Method check visible state of controls
     */
    private void checkControlsState(){
    	// Starting from 4, activeTime drops to 0 over checks at 0 to 3 seconds. The check at 4
    	// seconds sees 0 and schedules HIDE_BUTTON, so the button disappears about 5 seconds after
    	// showButton.
    	if(activeTime > 0){
    		activeTime--;
    		handler.sendEmptyMessageDelayed(CHECK_CONTROLS_STATE, 1000);    		
    	}else
    		handler.sendEmptyMessageDelayed(HIDE_BUTTON, 1000);
    }
    
    /**
     * Change visible state of the picture preview and share elements
     */
    private void changeVisibleElements(){
        // Toggles between the captured photo with its share button and the live preview layout;
        // the visibility of imageView decides which side is shown next.
        if( imageView.getVisibility() == View.INVISIBLE ){
            imageView.setVisibility(View.VISIBLE);
            btnShare.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.INVISIBLE);
        }else{
            imageView.setVisibility(View.INVISIBLE);
            btnShare.setVisibility(View.INVISIBLE);
            previewLayout.setVisibility(View.VISIBLE);
        }
    }
}
