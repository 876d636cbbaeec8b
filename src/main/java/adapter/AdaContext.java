/*
 * A GLSurfaceView that forwards key, touch and accelerometer input to AdaManager and drives its
 * frame loop through frameProcess. Surface-holder callbacks do no GL work themselves: each stores
 * an event code in surfaceEvent and blocks on surfaceLock until the thread calling frameProcess
 * has created, rebuilt or torn down the EGL state and notified it. As a result, EGL and GL calls
 * from the loop run on that one thread. Each frame handles any pending surface event, updates,
 * paints and swaps unless skip counters say otherwise, then sleeps for the rest of the frame
 * budget. GLContext holds the EGL display, context and window surface.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class AdaContext extends GLSurfaceView implements SurfaceHolder.Callback
{		
	/**
	 * Pairs a surface callback with frameProcess: the callback stores an event and waits here, and
	 * frameProcess handles it and notifies. Being static, it is shared by every AdaContext.
	 */
	private static final Object surfaceLock = new Object();
	/**
	 * Only used to pace touch events. It is private and nothing in this class notifies it, so each
	 * wait ends at its timeout.
	 */
	private static final Object eventLock = new Object();
	
	private AdaApplication application;
	private AdaManager adaManager;
	private GLContext context;
	private SurfaceHolder holder;
	private AdaEGL11 adagl;
	
	/**
	 * 0 means no event, 1 created, 2 destroyed, 3 changed. It is volatile because the callback
	 * thread writes it and frameProcess reads it outside the lock.
	 */
	private volatile int surfaceEvent;
	private int screenW;
	private int screenH;
	
	private int updateTime;
	private int frameTime;
	private int fps;
	
	private int lastKeyCode;
	private boolean lastKeyDown;
	
	/**
	 * Number of coming frames whose paint is skipped. While it is above zero, the end-of-frame
	 * delay is also left out.
	 */
	private int skipPaint;
	/**
	 * Number of coming painted frames whose buffer swap is left out.
	 */
	private int skipSwap;
	
	private boolean visible;
	private boolean drawable;
	
	private SensorEventListener listener = null;
	private SensorManager sensorManager = null;
	private Sensor sensor = null;
	
	/**
	 * getRunInfo refills and returns this same array each call, so callers see it change on later
	 * calls.
	 */
	private int[] info = new int[3];

	public AdaContext(AdaApplication application)
	{
		super(application);
		
		this.application = application;
		this.adaManager = application.getAdaManager(this);
		
		sensorManager = (SensorManager)application.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		listener = new SensorEventListener()
		{
			@Override
			public void onSensorChanged(SensorEvent se)
			{
				float x = se.values[0];
				float y = se.values[1];
				float z = se.values[2];
				
				adaManager.gravityChanged(x, y, z);
			}
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{
				
			}
		};
		
		// Registered for the view's lifetime; destroy unregisters it.
		sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
		
		holder = this.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		
		this.setFocusableInTouchMode(true);
		this.setFocusable(true);
	}
	
	public void destroy()
	{
		sensorManager.unregisterListener(listener);
		adaManager.destroy();
	}
	
	public void exitApplication()
	{
		application.finish();
	}
	
	/**
	 * Paints and swaps on the calling thread at once. Unlike frameProcess, it ignores the skip
	 * counters and isBufferRender.
	 */
	public void forcePaint()
	{
		if (drawable && visible)
		{
			adaManager.paintFrame(adagl);
			
			context.swap();
		}
	}
	
	public void frameProcess()
	{
		// Milliseconds per frame, e.g. 30 fps gives 1000 / 30 = 33.
		int frameBudget = 1000 / adaManager.getFramePerSecond();
		long startTime = System.currentTimeMillis();
		
		// The pending surface event runs before the update, so the frame's painting sees the EGL
		// state it set up.
		if (this.surfaceEvent > 0)
		{
			switch (this.surfaceEvent)
			{
			case 1:
				this.onSurfaceCreated();
				break;
				
			case 2:
				this.onSurfaceDestroyed();
				// Cleared after teardown so no paint reaches a destroyed surface. It is set again
				// only after a change event, which creates a new adagl.
				drawable = false;
				break;
				
			case 3:
				this.onSurfaceChanged();
				drawable = true;
				break;
			}
			
			// Cleared and notified under the lock, so the waiting callback returns only after the
			// event has been handled.
			synchronized (surfaceLock)
			{
				this.surfaceEvent = 0;
				surfaceLock.notify();
			}
		}
		
		long updateStartTime = System.currentTimeMillis();
		adaManager.updateFrame();
		updateTime = (int)(System.currentTimeMillis() - updateStartTime);
		
		if (drawable && visible)
		{
			if (skipPaint == 0)
			{
				adaManager.paintFrame(adagl);
				
				if (skipSwap == 0)
				{
					// When adagl reports buffer rendering, the swap is left out.
					if (!adagl.isBufferRender()) context.swap();
				}
				else
				{
					skipSwap--;
				}
			}
		}

		frameTime = (int)(System.currentTimeMillis() - startTime);
		
		// fps comes from this frame alone, e.g. 20 ms gives 50. A 0 ms frame leaves the previous
		// value.
		if (frameTime > 0)
		{
			fps = 1000 / frameTime;
		}
		
		// Sleeps the rest of the budget, e.g. budget 33 and frame 20 sleeps 13 ms. Skipped frames
		// run back to back, and the counter drops once per frame even when nothing is drawable.
		if (skipPaint == 0)
		{
			this.delay(frameBudget - frameTime);
		}
		else
		{
			skipPaint--;
		}
	}
	
	public Object getProperty(String key)
	{
		return null;
	}
	
	public int[] getRunInfo()
	{
		info[0] = frameTime;
		info[1] = updateTime;
		info[2] = fps;
		
		return info;
	}
	
	public int[] getScreenSize()
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		int height = 0;
		String version = Build.VERSION.RELEASE;
		// On release strings starting with "3", 48 pixels are taken off the reported height.
		if (version!=null && version.startsWith("3"))
		{
			height = 48;
		}
		
		return new int[] {dm.widthPixels, dm. heightPixels - height};
	}
	
	public void hideNotify()
	{		
		adaManager.hideNotify();
		visible = false;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A key-down is passed on only if it differs from the last key event or follows a key-up,
		// so repeats of a held key reach the manager once.
		if (lastKeyCode != keyCode || !lastKeyDown)
		{
			lastKeyCode = keyCode;
			lastKeyDown = true;
			
			adaManager.keyPressed(keyCode);
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Likewise, a key-up is passed on once per press of the same key.
		if (lastKeyCode != keyCode || lastKeyDown)
		{
			lastKeyCode = keyCode;
			lastKeyDown = false;
			
			adaManager.keyReleased(keyCode);
		}
		
	
		return super.onKeyUp(keyCode, event);
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		int x = (int)event.getX();
		int y = (int)event.getY();
		
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			adaManager.pointerPressed(x, y);
			break;
			
		case MotionEvent.ACTION_UP:
			adaManager.pointerReleased(x, y);
			break;
			
		case MotionEvent.ACTION_MOVE:
			adaManager.pointerDragged(x, y);
			break;
		}
		
		// Blocks the calling thread for up to 20 ms after every touch event, which throttles how
		// fast touch events are delivered.
		synchronized (eventLock)
		{
			try
			{
				eventLock.wait(20);
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.out);
			}
		}
		
		return true;
	}
	
	public boolean platformRequest(String URL)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
		application.startActivity(intent);
		
		return true;
	}
	
	public void showNotify()
	{
		adaManager.showNotify();
		visible = true;
	}
	
	public void skipPaint(int times)
	{
		skipPaint = times;
	}
	
	public void skipSwap(int times)
	{
		skipSwap = times;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Stored before waiting; onSurfaceChanged reads them on the loop thread.
		screenW = width;
		screenH = height;
		
		// Does not return until frameProcess has handled the event. If nothing calls frameProcess,
		// the callback thread stays blocked.
		this.waitSurfaceEvent(3);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		this.waitSurfaceEvent(1);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		this.waitSurfaceEvent(2);
	}
	
	private void delay(long time)
	{
		try
		{
			// When time is 1 or less, including negative when the frame overran its budget, the
			// thread only yields.
			if (time > 1)
			{
				Thread.sleep(time);
			}
			else
			{
				Thread.yield();
			}
		}
		catch (Exception ex)
		{
			
		}
	}
	
	private void onSurfaceChanged()
	{
		// A new AdaEGL11 is built on each change with the current size, and the program is loaded
		// after it.
		adagl = new AdaEGL11(screenW, screenH);
		
		AdaEGL11.loadProgram();
	}
	
	private void onSurfaceCreated()
	{
		try
		{
			// Asks for an ES 2 renderable window config with at least 1 stencil bit.
			int[] attrs = new int[] {EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_STENCIL_SIZE, 1, EGL10.EGL_NONE};
			context = new GLContext(attrs);
			context.createSurface(holder);
			
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_DITHER);
            GLES20.glEnable(GLES20.GL_BLEND);
            
            GLES20.glClearStencil(0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onSurfaceDestroyed()
	{
		// The program and the manager's GL resources are released while the context is still
		// current, before the context is destroyed.
		AdaEGL11.freeProgram();		
		adaManager.destroyEGL(adagl);
		adagl = null;
		
		context.destroy();
	}
	
	private void waitSurfaceEvent(int event)
	{
		try
		{
			synchronized (surfaceLock)
			{
				this.surfaceEvent = event;
				surfaceLock.wait();			
			}
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Initializes the default display and creates an ES 2 context in its constructor.
	 * createSurface binds a window surface, swap presents it, and destroy releases everything.
	 */
	private class GLContext
	{			
		private EGL10 egl;
		private EGLDisplay display;
		private EGLContext context;
		private EGLSurface surface;
		private EGLConfig eglConfig;
		
		public GLContext(int[] attrs)
		{
			egl = (EGL10)EGLContext.getEGL();
			display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			
			int[] version = new int[2];
	        egl.eglInitialize(display, version);
	        
	        EGLConfig[] eglConfigs = new EGLConfig[1];
	        int[] numConfigs = new int[1];
	        // Only the first config matching attrs is taken.
	        egl.eglChooseConfig(display, attrs, eglConfigs, 1, numConfigs);
	        eglConfig = eglConfigs[0];
	        
	        int[] contextAttrs = new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
	        context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
		}
		
		public GL createSurface(SurfaceHolder holder)
		{
	       	// An existing surface is unbound and destroyed before a new one is made.
	       	if (surface != null)
	       	{
	       		egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
	       		egl.eglDestroySurface(display, surface);
	       	}
	       	
	       	surface = egl.eglCreateWindowSurface(display, eglConfig, holder, null);
	       	egl.eglMakeCurrent(display, surface, surface, context);
	       	
	       	return context.getGL();
		}
		
		public void destroy()
		{
			// Release runs surface, context, then display, and nulls each one, so a repeated call
			// skips what is already gone.
			if (surface != null)
			{
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, surface);
				surface = null;
			}
			
			if (context != null)
			{
				egl.eglDestroyContext(display, context);
				context = null;
			}
			
			if (display != null)
			{
				egl.eglTerminate(display);
				display = null;
			}
		}
		
		public void swap()
		{
			egl.eglSwapBuffers(display, surface);
		}
	}
}
