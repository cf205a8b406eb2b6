/*
 * Drives the camera flash as a torch, with an on/off button, a strobe checkbox, a keep-screen-on
 * checkbox and a saved choice of whether the torch starts lit. onResume opens the camera, starts
 * its preview, reapplies torch mode when isLEDOn is set and restarts a pending strobe. onPause
 * stops the strobe and preview, releases the camera and saves that choice. isLEDOn records the
 * torch the user asked for, while setFlash writes the flash mode directly, so the strobe can blink
 * without changing it.
 */
package com.lanrarel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class LanraRelFroyo extends Activity {
	
    public static final String CLASSNAME = LanraRelFroyo.class.getName();
    private Camera cam;
    private boolean isLEDOn = false;
    private boolean isStrobeOn = false;
    int mobile_sdk_version = Build.VERSION.SDK_INT;
    
    /**
     * Starting at OFF_MODE means the first changeMode call, to NORMAL_MODE or STROBE_MODE, never
     * hits the early return.
     */
    private int mode = OFF_MODE;
    protected static int OFF_MODE = 0;
    protected static int NORMAL_MODE = 1;
    protected static int STROBE_MODE = 2;
    /**
     * A non-null timer means a strobe is running; startStrobe and stopStrobe use null as that
     * flag.
     */
    Timer strobeTimer = null;

    /**
     * Read from preferences in onCreate, changed by its checkbox, written back in onPause.
     */
    boolean initialState = true;
    /**
     * Keeps startPreview and stopPreview paired so neither camera call repeats.
     */
    private boolean isPreviewOn = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SharedPreferences settings = getSharedPreferences(CLASSNAME, MODE_PRIVATE);
        // Defaults to true, so on first launch the torch is marked lit.
        initialState = settings.getBoolean("initialState", true);
        Log.d(CLASSNAME, "initialState = " + initialState);
        Log.d(CLASSNAME,"onCreate");
        // Below Froyo only the error layout is set and no listeners are attached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
        	setContentView(R.layout.error);
        } else {
	        setContentView(R.layout.main);
	        Log.d(CLASSNAME, "keppScreen = " + findViewById(R.id.torchLayout).getKeepScreenOn());
	        Button ledSwitch = findViewById(R.id.Button01);
	        ledSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isLEDOn) 
						turnOffLED();
					else
						turnOnLED();
				}
			});
	        CheckBox keepAlive = findViewById(R.id.keepAlive);
	        keepAlive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						findViewById(R.id.torchLayout).setKeepScreenOn(true);
						Log.d(CLASSNAME, "screen keep alive");
					} else {
						findViewById(R.id.torchLayout).setKeepScreenOn(false);
						Log.d(CLASSNAME, "dont keep alive");
					}
					
				}
			});
	        CheckBox strobeBox = findViewById(R.id.strobeMode);
	        strobeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					changeMode(isChecked ? STROBE_MODE : NORMAL_MODE);
				}
			});
	        CheckBox initialStateBox = findViewById(R.id.initialState);
	        initialStateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					initialState = isChecked;
					
				}
			});
	        // Only the flag and status text change here; onResume, which follows onCreate, is what
	        // puts the flash into torch mode.
	        if (initialState) {
	        	initialStateBox.setChecked(true);
	        	this.isLEDOn = true;
	        	
	        	TextView statusText = findViewById(R.id.statusText);
	        	statusText.setText(R.string.LEDStatusON);
	        }
        }
    }
        
    public void changeMode(int changeToMode) {
		// Repeating the current mode returns at once, so a second strobe request cannot stack
		// timers.
		if (changeToMode == mode) {
			return;
		}
    	
		mode = changeToMode;
		if (changeToMode == NORMAL_MODE) {
			stopStrobe();
			// The strobe may have left the flash off mid-blink, so the steady state is rewritten
			// from isLEDOn.
			setFlash(isLEDOn);
		} else if (changeToMode == STROBE_MODE) {
			startStrobe();
		}
    }
    
    void startStrobe() {
    	if (strobeTimer == null) {
    		strobeTimer = new Timer();
    		// Runs at once and then every 100 ms; each tick flips the flash, so one on-off blink
    		// takes 200 ms.
    		strobeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The camera is used on the UI thread only, where onPause releases it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The null check drops ticks already queued when stopStrobe ran, and
							// isLEDOn false keeps the flash dark while the torch is switched off.
							if (strobeTimer != null && isLEDOn) {
								isStrobeOn = !isStrobeOn;
								setFlash(isStrobeOn);
							}
						}
					});
				}
			}, 0, 100);
    	}
    }
    
    void stopStrobe() {
    	if (strobeTimer != null) {
    		strobeTimer.cancel();
    		// A cancelled java.util.Timer cannot take new tasks, so clearing the field lets
    		// startStrobe build a fresh one.
    		strobeTimer = null;
    	}
    }
    
    void setFlash(boolean on) {
    	// With no open camera there is nothing to set.
    	if (cam == null) {
    		return;
    	}
    	Camera.Parameters p = cam.getParameters();
    	p.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    	cam.setParameters(p);
    }
    
    public void turnOnLED() {
    	
    	// Acts only on an off-to-on change with a camera present; the status text follows the
    	// flag.
    	if (!isLEDOn && cam != null) {
    		Camera.Parameters p = cam.getParameters();
	        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	        cam.setParameters(p);
	        isLEDOn = true;
	        TextView statusText = findViewById(R.id.statusText);
	        statusText.setText(R.string.LEDStatusON);
    	}
    }
    
    public void turnOffLED() {
    	
    	// Acts only when the torch is marked lit, then sets flash off and the status text to off.
    	if (isLEDOn) {
	    	Camera.Parameters p = cam.getParameters();
	        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	        cam.setParameters(p);
	        isLEDOn = false;
	        TextView statusText = findViewById(R.id.statusText);
	        statusText.setText(R.string.LEDStatusOFF);
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	Log.d(CLASSNAME,"onPause");
    	// Stopping the strobe first nulls strobeTimer, so ticks still queued on the UI thread skip
    	// setFlash.
    	stopStrobe();
    	stopPreview();
    	if (cam != null) {
    		cam.release();
    	}
        SharedPreferences settings = getSharedPreferences(CLASSNAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("initialState", initialState);
        // commit writes the preference synchronously before the activity leaves the foreground.
        editor.commit();
    }
    
    void startPreview()
    {
	    if(!isPreviewOn)
	    {
	    	cam.startPreview();
	    	isPreviewOn=true;
	    }
    }
    
    void stopPreview()
    {
	    if(isPreviewOn)
	    {
	    	cam.stopPreview();
	    	isPreviewOn=false;
	    }    
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Log.d(CLASSNAME, "onResume");
    	
    	// Camera.open returns null when the device has no back-facing camera.
    	cam = Camera.open();
    	if(cam==null)
    	{
    		// With no camera the torch cannot be lit, so the flag and status text are reset to
    		// off.
    		if (isLEDOn) {
    			isLEDOn = false;
    			((TextView) findViewById(R.id.statusText)).setText(R.string.LEDStatusOFF);
    		}
    	}
    	else
    	{
    		startPreview();
    	}
    	// Reapplies torch mode, whether isLEDOn came from the saved start choice or survived a
    	// pause.
    	if (isLEDOn) {
        	Camera.Parameters p = cam.getParameters();
	        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	        cam.setParameters(p);
        }
    	// mode survives onPause but the timer does not, so a strobe is restarted here.
    	if (mode == STROBE_MODE) {
    		startStrobe();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        Log.d(CLASSNAME,"onDestroy");
        stopPreview();
        if (cam != null) {
        	cam.release();
        }
    }
    
}
