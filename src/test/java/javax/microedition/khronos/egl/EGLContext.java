package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Test stand-in for the device's EGL, whose native library Robolectric can't load (it keeps
 * javax.* out of its sandbox): every EGL call succeeds and creates nothing, so AdaContext's
 * surface work runs while GLES20 draws go to Robolectric. EGLContextImpl stands in beside it.
 */
public abstract class EGLContext {

	private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
			new Class<?>[] { EGL10.class }, (proxy, method, args) -> method.getReturnType() == boolean.class
					? Boolean.TRUE : method.getReturnType() == EGLContext.class ? EGL10.EGL_NO_CONTEXT : null);

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
