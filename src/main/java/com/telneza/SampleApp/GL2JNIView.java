package com.telneza.SampleApp;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL surface that the native game draws into. The renderer drives the engine through
 * GL2JNILib; touches are forwarded to it. The EGL context can outlive the view, so that a
 * recreated activity keeps the engine's GL objects.
 */
public class GL2JNIView extends GLSurfaceView {
    private static final int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
    private static final int EGL_COVERAGE_SAMPLES_NV = 0x30E1;
    private static final int EGL_DEPTH_ENCODING_NV = 0x30E2;
    private static final int EGL_DEPTH_ENCODING_NONLINEAR_NV = 0x30E3;

    /**
     * The live EGL objects. It is handed to the next view through retainEGLContextOnRecreation.
     */
    static final class RetainedContext {
        EGLDisplay display;
        EGLConfig config;
        EGLContext context;
        EGLContext[] extraContexts = new EGLContext[0];
        EGLSurface[] extraSurfaces = new EGLSurface[0];
    }

    private final RetainedContext m_egl;
    private boolean m_retain = false;

    GL2JNIView(Context context, boolean translucent, Object retained) {
        super(context);
        m_egl = retained instanceof RetainedContext ? (RetainedContext) retained : new RetainedContext();
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        // The engine answers through GL2JNILib.setViewSettings, which the config chooser reads.
        GL2JNILib.getViewSettings();
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        setEGLConfigChooser((egl, display) -> chooseConfig(egl, display));
        setEGLContextFactory(new ContextFactory());
        setRenderer(new Renderer());
    }

    /**
     * The EGL attributes for the sizes set through GL2JNILib.setViewSettings.
     */
    int[] configSpec() {
        boolean rgb565 = GL2JNILib.mPixelSize <= 16;
        return new int[]{
                EGL10.EGL_RED_SIZE, rgb565 ? 5 : 8,
                EGL10.EGL_GREEN_SIZE, rgb565 ? 6 : 8,
                EGL10.EGL_BLUE_SIZE, rgb565 ? 5 : 8,
                EGL10.EGL_DEPTH_SIZE, GL2JNILib.mDepthSize,
                EGL10.EGL_STENCIL_SIZE, GL2JNILib.mStencilSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_COVERAGE_BUFFERS_NV, GL2JNILib.mCSAA > 0 ? 1 : 0,
                EGL_COVERAGE_SAMPLES_NV, GL2JNILib.mCSAA,
                EGL_DEPTH_ENCODING_NV, GL2JNILib.mDepthNonLinear != 0 ? EGL_DEPTH_ENCODING_NONLINEAR_NV : EGL10.EGL_NONE,
                EGL10.EGL_NONE
        };
    }

    private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // A retained context only works with the config it was made with.
        if (m_egl.config != null && m_egl.context != null) {
            return m_egl.config;
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!egl.eglChooseConfig(display, configSpec(), configs, 1, count) || count[0] == 0) {
            throw new IllegalArgumentException("No EGL config matches the view settings");
        }
        m_egl.config = configs[0];
        return configs[0];
    }

    /**
     * Called when the activity is recreated. The context is then kept when this view goes away.
     */
    Object retainEGLContextOnRecreation() {
        m_retain = true;
        return m_egl;
    }

    /**
     * Makes the extra shared context number index current on the calling thread.
     */
    boolean setCurrentContext(int index) {
        if (index < 0 || index >= m_egl.extraContexts.length) {
            return false;
        }
        EGL10 egl = (EGL10) EGLContext.getEGL();
        return egl.eglMakeCurrent(m_egl.display, m_egl.extraSurfaces[index], m_egl.extraSurfaces[index],
                m_egl.extraContexts[index]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                GL2JNILib.onTouchEvent(action, (int) event.getX(i), (int) event.getY(i), event.getPointerId(i));
            }
        } else {
            int i = event.getActionIndex();
            GL2JNILib.onTouchEvent(action, (int) event.getX(i), (int) event.getY(i), event.getPointerId(i));
        }
        return true;
    }

    private class ContextFactory implements EGLContextFactory {
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            if (m_egl.context != null) {
                return m_egl.context;
            }
            int[] attribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            m_egl.display = display;
            m_egl.context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribs);
            // Extra contexts share the main one's objects, each with a 1x1 surface of its own.
            int extra = GL2JNILib.getNumExtraContext();
            m_egl.extraContexts = new EGLContext[extra];
            m_egl.extraSurfaces = new EGLSurface[extra];
            int[] pbuffer = {EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE};
            for (int i = 0; i < extra; i++) {
                m_egl.extraContexts[i] = egl.eglCreateContext(display, config, m_egl.context, attribs);
                m_egl.extraSurfaces[i] = egl.eglCreatePbufferSurface(display, config, pbuffer);
            }
            return m_egl.context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            if (m_retain) {
                return;
            }
            for (int i = 0; i < m_egl.extraContexts.length; i++) {
                egl.eglDestroySurface(display, m_egl.extraSurfaces[i]);
                egl.eglDestroyContext(display, m_egl.extraContexts[i]);
            }
            egl.eglDestroyContext(display, context);
            m_egl.context = null;
        }
    }

    private static class Renderer implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            GL2JNILib.initGL();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GL2JNILib.resize(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GL2JNILib.step();
        }
    }
}
