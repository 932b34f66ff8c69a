/*
 * Renders video frames fetched from native code onto a GLSurfaceView and applies pan, zoom and
 * rotation to the picture. Each onDrawFrame pulls a planar YUV 4:2:0 frame for the channel into
 * one reusable array and splits it into Y, U and V planes. It copies them into ByteBuffers under
 * the instance lock, hands them to YuvDrawer, and requests the next render while rendering is on.
 * Gesture methods change scale, offsetX and offsetY. updateFrameSize then combines these with the
 * rotation and the view and frame aspect ratios into coordinates for YuvDrawer. Handler message 0
 * starts an animated fit.
 */
package app.media;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.renvovio.Lancensapp.JNIInterface;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLFrameRenderer implements GLSurfaceView.Renderer {
    private String logTag = "GLFrameRenderer>>";

    private YuvDrawer yuvDrawer;
    private ByteBuffer yBuffer;
    private ByteBuffer uBuffer;
    private ByteBuffer vBuffer;
    private GLSurfaceView surfaceView;
    private boolean rendering;
    private SizeChangeListener sizeListener;
    /**
     * Size the plane buffers were last allocated for; it is 0 until the first valid frame, and
     * several methods return early while either value is 0.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;
    /**
     * Start from the display metrics and are replaced by the surface size in onSurfaceChanged.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Owned by this renderer instance. release() nulls it, and the next onDrawFrame allocates it
     * again.
     */
    private byte[] yuvBuffer;
    /**
     * Passed to JNIInterface.getFrameMore to choose which stream to read.
     */
    private int channel;
    /**
     * 显示旋转
     */
    private int rotation = 0;
    /**
     * 显示是否保持原始尺寸
     */
    private boolean keepAspect = false;
    /**
     * 显示缩放
     */
    private float scale = 1f;
    /**
     * 显示水平平移偏移
     */
    private float offsetX = -1;
    /**
     * 显示垂直平移偏移
     */
    private float offsetY = 1;

    /**
     * Set while animateZoom runs, so further calls are ignored until onAnimationEnd clears it.
     */
    private boolean animating = false;

    private ZoomListener zoomListener;
    /**
     * When false, onDrawFrame stops fetching frames from native code.
     */
    private boolean frameEnabled;

    /**
     * 创建GLFrameRenderer
     *
     * @param sizeListener 监听尺寸变化
     * @param surfaceView  OpenGL
     * @param dm           屏幕尺寸
     */
    public GLFrameRenderer(SizeChangeListener sizeListener, GLSurfaceView surfaceView, DisplayMetrics dm, int channel) {
        this.sizeListener = sizeListener;
        this.surfaceView = surfaceView;
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
        this.channel = channel;
        this.rendering = true;
        yuvDrawer = new YuvDrawer(0);
        frameEnabled = true;
    }

    private final int initRotation = 0;

    /**
     * 画面有变化的时候重新配置yuvDrawer
     */
    private void updateFrameSize(int frameWidth, int frameHeight) {
        // A zero or negative size comes from an empty fetch and leaves everything unchanged.
        if (frameWidth <= 0 || frameHeight <= 0) {
            return;
        }
        if (screenWidth > 0 && screenHeight > 0) {

            // View ratio is height over width. Example: a 1080x1920 view gives 1.778 and a
            // 1280x720 frame gives videoRate 0.5625. The view ratio is larger, so
            // updateTexCoords(1, 0.5625 / 1.778 = 0.316) shrinks the picture vertically to keep
            // its shape.
            float frameRate = screenHeight * 1.0f / screenWidth;
            if (rotation == 0 || rotation == 180) {
                float videoRate = frameHeight * 1.0f / frameWidth;
                if (frameRate == videoRate) {
                    updateTexCoords(1f, 1f);
                } else if (frameRate < videoRate) {
                    updateTexCoords(frameRate / videoRate, 1f);
                } else {
                    updateTexCoords(1f, videoRate / frameRate);
                }
            } else {
                // For rotations other than 0 and 180, the frame's width over height is compared
                // instead, and only when keepAspect is set; otherwise the picture is stretched to
                // the view.
                if (keepAspect) {
                    float videoRate = frameWidth * 1.0f / frameHeight;
                    if (frameRate == videoRate) {
                        updateTexCoords(1f, 1f);
                    } else if (frameRate < videoRate) {
                        updateTexCoords(frameRate / videoRate, 1f);
                    } else {
                        updateTexCoords(1f, videoRate / frameRate);
                    }

                } else {
                    updateTexCoords(1f, 1f);
                }
            }
        }
        // Coordinates are refreshed on every call, but the plane buffers are reallocated only when
        // the frame size changes.
        if (frameWidth == this.frameWidth && frameHeight == this.frameHeight) {
            return;
        }
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        //yuv
        int yFrameSize = frameWidth * frameHeight;
        // Each chroma plane is a quarter of the luma plane; for example, 640x480 gives 307200 Y
        // bytes and 76800 bytes each for U and V.
        int uvFrameSize = yFrameSize / 4;
        // Held while swapping buffers so onDrawFrame never draws from a mix of old and new planes.
        synchronized (this) {
            if (yBuffer != null) {
                yBuffer = null;
            }
            if (uBuffer != null) {
                uBuffer = null;
            }
            if (vBuffer != null) {
                vBuffer = null;
            }
            yBuffer = ByteBuffer.allocate(yFrameSize);
            uBuffer = ByteBuffer.allocate(uvFrameSize);
            vBuffer = ByteBuffer.allocate(uvFrameSize);
        }
    }

    private void fillBuffers(byte[] yArray, byte[] uArray, byte[] vArray) {
        synchronized (this) {
            // Nothing is copied before the first valid frame has allocated the buffers. clear only
            // resets position and limit, so putting an empty array leaves the previous frame's
            // bytes in place.
            if (yBuffer != null && uBuffer != null && vBuffer != null) {
                yBuffer.clear();
                uBuffer.clear();
                vBuffer.clear();
                yBuffer.put(yArray, 0, yArray.length);
                uBuffer.put(uArray, 0, uArray.length);
                vBuffer.put(vArray, 0, vArray.length);
            }
        }
    }

    /**
     * 调整视频画布显示区域的比例，然后将纹理映射到这个区域。
     * 缩放比例是根据视频尺寸和画布尺寸实时计算的，包括初次的显示尺寸配置。
     */
    private void updateTexCoords(float rateX, float rateY) {
        if (rotation == 0 || rotation == 180) {
            if (rotation == 0) {
                // offsetX and offsetY are the left and top edges, and the picture spans 2*scale.
                // With scale 1 and offsets -1 and 1, this gives left -1, right 1, bottom -1 and
                // top 1, each scaled by its rate; for example, rateY 0.316 gives top 0.316 and
                // bottom -0.316.
                float left = offsetX * rateX;
                float right = (offsetX + scale * 2) * rateX;
                float bottom = (offsetY - scale * 2) * rateY;
                float top = offsetY * rateY;
                final float[] textureVertices = new float[]{
                        left, bottom,
                        right, bottom,
                        left, top,
                        right, top,
                };
                if (yuvDrawer != null) {
                    yuvDrawer.setTexCoords(textureVertices);
                }
                return;
            }
        }
        // This corner order is kept for 180, which swaps both axes relative to rotation 0; 90 and
        // any other value replace it with their own corner orders below.
        float[] textureVertices = new float[]{
                (offsetX + scale * 2) * rateX, offsetY * rateY,
                offsetX * rateX, offsetY * rateY,
                (offsetX + scale * 2) * rateX, (offsetY - scale * 2) * rateY,
                offsetX * rateX, (offsetY - scale * 2) * rateY,
        };
        if (rotation == 90) {
            textureVertices = new float[]{
                    offsetX * rateX, offsetY * rateY,
                    offsetX * rateX, (offsetY - scale * 2) * rateY,
                    (offsetX + scale * 2) * rateX, offsetY * rateY,
                    (offsetX + scale * 2) * rateX, (offsetY - scale * 2) * rateY,
            };
        } else if (rotation != 180) {
            textureVertices = new float[]{
                    (offsetX + scale * 2) * rateX, (offsetY - scale * 2) * rateY,
                    (offsetX + scale * 2) * rateX, offsetY * rateY,
                    offsetX * rateX, (offsetY - scale * 2) * rateY,
                    offsetX * rateX, offsetY * rateY,
            };
        }
        if (yuvDrawer != null) {
            yuvDrawer.setTexCoords(textureVertices);
        }
    }

    /**
     * Message 0 is the only message handled, and it starts an animated fit on the looper of the
     * thread that created the renderer.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 0) {
                scheduleReset();
            }
            return false;
        }
    });

    private void scheduleReset() {
        animateToFit(500);
    }

    /**
     * Scale chosen by the last fitToScreen call; animateZoom returns to it when keepAspect is set.
     */
    private float fitScale = 1f;

    private void animateToFit(int duration) {
        handler.removeMessages(0);
        float frameRate = screenHeight * 1.0f / screenWidth;
        // Here the frame ratio is width over height, while the view ratio is height over width.
        // Example: a 1920x1080 view gives 0.5625 and a 1280x720 frame gives 1.778, so the target
        // is 1.778 / 0.5625 = 3.16. Each animation step passes that target, which applyZoom takes
        // as the new scale because it is positive.
        float videoRate = frameWidth * 1.0f / frameHeight;
        if (frameRate == videoRate) {
            resetView();
        } else if (frameRate < videoRate) {
            final float targetScale = videoRate / frameRate;
            ValueAnimator animator = ValueAnimator.ofFloat(scale, targetScale);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float scale = (Float) valueAnimator.getAnimatedValue();
                    float focusX = screenWidth / 2;
                    float focusY = screenHeight / 2;
                    applyZoom(scale, focusX, focusY, targetScale);
                }
            });
            animator.setDuration(500);
            animator.start();
        } else {
            final float targetScale = frameRate / videoRate;
            ValueAnimator animator = ValueAnimator.ofFloat(scale, targetScale);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float scale = (Float) valueAnimator.getAnimatedValue();
                    float focusX = screenWidth / 2;
                    float focusY = screenHeight / 2;
                    applyZoom(scale, focusX, focusY, targetScale);
                }
            });
            animator.setDuration(duration);
            animator.start();
        }
    }

    private void fitToScreen(boolean emitNoMessage) {
        // Starting from the identity transform makes the fit independent of any earlier pan or
        // zoom.
        if (emitNoMessage) {
            resetTransform();
        }
        handler.removeMessages(0);
        if (frameWidth == 0 || frameHeight == 0) {
            return;
        }
        float frameRate = screenHeight * 1.0f / screenWidth;
        float videoRate = frameWidth * 1.0f / frameHeight;
        if (frameRate == videoRate) {
            resetView();
        } else if (frameRate < videoRate) {
            applyZoom(videoRate / frameRate, screenWidth / 2, screenHeight / 2, videoRate / frameRate);
        } else {
            applyZoom(frameRate / videoRate, screenWidth / 2, screenHeight / 2, frameRate / videoRate);
        }
        // Read back from scale because applyZoom holds the requested value within 1..10.
        fitScale = scale;
    }

    /**
     * Keeps the picture covering the whole view. The left edge stays at most -1, the right edge
     * (offsetX + 2*scale) at least 1, the top at least 1 and the bottom (offsetY - 2*scale) at
     * most -1. With scale 2, offsetX stays in -3..-1 and offsetY in 1..3.
     */
    private void clampOffsets() {
        if (offsetX > -1) {
            offsetX = -1;
        }
        if (offsetY < 1) {
            offsetY = 1;
        }
        if (offsetX < 1 - scale * 2) {
            offsetX = 1 - scale * 2;
        }
        if (offsetY > scale * 2 - 1) {
            offsetY = scale * 2 - 1;
        }
    }

    private void resetTransform() {
        scale = 1f;
        offsetX = -1;
        offsetY = 1;
    }

    /**
     * Turning keepAspect on refits right away from the current transform; turning it off changes
     * nothing until the next coordinate update.
     */
    public void setKeepAspect(boolean enabled) {
        this.keepAspect = enabled;
        if (enabled) {
            fitToScreen(false);
        }
    }

    /**
     * For rotation 0, the view returns to the identity transform; for other rotations with
     * keepAspect set, it refits. In both cases updateFrameSize then recomputes coordinates for the
     * new size.
     */
    public void setScreenSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        if (rotation == 0) {
            resetTransform();
        } else if (keepAspect) {
            fitToScreen(true);
        }
        updateFrameSize(frameWidth, this.frameHeight);
    }

    /**
     * 更新画面
     */
    public void scheduleRedraw(int delay) {
        // Any pending message is dropped first so only the latest request fires; message 0 ends in
        // animateToFit.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, delay);
    }

    /**
     * Posts the fit at once when the current scale is below the scale animateToFit would pick, for
     * example scale 2 against a target of 3.16.
     */
    public void redrawIfScaleBelowFit() {
        float frameRate = screenHeight * 1.0f / screenWidth;
        float videoRate = frameWidth * 1.0f / frameHeight;
        if (frameRate == videoRate) {
            if (scale < 1) {
                scheduleRedraw(0);
            }
        } else if (frameRate < videoRate) {
            if (scale < videoRate / frameRate) {
                scheduleRedraw(0);
            }
        } else {
            if (scale < frameRate / videoRate) {
                scheduleRedraw(0);
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // A fresh size array each frame stays {0, 0} when frames are disabled or native code
        // writes no size.
        int[] size = new int[2];
        byte[] buffer = yuvBuffer;
        if (buffer == null) {
            // Sized for the largest accepted frame, 1920x1080 in YUV 4:2:0: 1920*1080*3/2 =
            // 3110400 bytes.
            buffer = new byte[1920 * 1080 * 3 / 2];
            yuvBuffer = buffer;
        }
        if (frameEnabled) {
            JNIInterface.getFrameMore(buffer, size, channel);
        }
        int frameWidth = size[0];
        int frameHeight = size[1];
        int yFrameSize = frameWidth * frameHeight;
        // A larger frame would not fit in the buffer, so it is skipped, but a render is still
        // requested so fetching continues.
        if (yFrameSize > 1920 * 1080) {
            if (surfaceView != null) {
                if (rendering)
                    surfaceView.requestRender();
            }
            return;
        }
        // The planes sit back to back: Y from 0, U from yFrameSize and V from 1.25 * yFrameSize,
        // with each chroma plane a quarter of Y. A zero size gives empty arrays, and the last
        // frame is drawn again.
        byte[] yArray = Arrays.copyOfRange(buffer, 0, yFrameSize);
        byte[] uArray = Arrays.copyOfRange(buffer, yFrameSize, yFrameSize + yFrameSize / 4);
        byte[] vArray = Arrays.copyOfRange(buffer, yFrameSize + yFrameSize / 4, yFrameSize + yFrameSize / 2);
        if (frameWidth > 0 && frameHeight > 0) {
            // Reallocates the buffers before fillBuffers so the new planes fit; sizeListener is
            // called for every valid frame, not only when the size changes.
            updateFrameSize(frameWidth, frameHeight);
            if (sizeListener != null) {
                sizeListener.onSizeChanged();
            }
        }
        fillBuffers(yArray, uArray, vArray);

        synchronized (this) {
            if (yBuffer != null) {
                if (rendering) {
                    // Rewinds after the puts so the drawer reads each plane from its start.
                    yBuffer.position(0);
                    uBuffer.position(0);
                    vBuffer.position(0);
                    if (yuvDrawer != null) {
                        // Uses the size the buffers were allocated for, which can differ from the
                        // locals when this frame was empty.
                        yuvDrawer.updateFrame(yBuffer, uBuffer, vBuffer, this.frameWidth, this.frameHeight);
                        // Clear color buffer.
                        GLES20.glClearColor(0f, 0f, 0f, 0f);
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        // Draw rectangle and update texture with the frame.
                        yuvDrawer.draw();
                    }
                }
            }
        }
        // Requesting the next render from inside onDrawFrame keeps a continuous fetch loop going
        // until rendering is turned off.
        if (surfaceView != null) {
            if (rendering)
                surfaceView.requestRender();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Stores the new size and recomputes the picture's coordinates for it.
        setScreenSize(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (yuvDrawer != null) {
            // init runs only while the drawer is not yet ready.
            if (!yuvDrawer.isReady()) {
                yuvDrawer.init();
            }
        }
    }

    /**
     * dx and dy are pixel deltas converted to the -1..1 range at 2 / size per pixel, so on a
     * 1080-wide view a dx of 54 moves offsetX by 0.1.
     */
    public void applyPan(float dx, float dy, boolean emitNoMessage) {
        if (rotation == 0 || rotation == 180) {
            if (frameWidth == 0 || frameHeight == 0) {
                return;
            }
            if (rotation == 0) {
                offsetX += (dx) / (screenWidth / 2f);
                offsetY += (dy) / (screenHeight / 2f);
                clampOffsets();
            } else {
                offsetX += (dx) * 2f / screenWidth;
                offsetY += (dy) * 2f / screenHeight;
                clampOffsets();
            }
        } else {
            if (frameWidth == 0 || frameHeight == 0) {
                return;
            }
            // With keepAspect on a rotated picture, the bounds depend on which side of the frame
            // is letterboxed.
            if (keepAspect) {
                offsetX += (dx) * 2f / screenWidth;
                offsetY += (dy) * 2f / screenHeight;

                float frameRate = screenHeight * 1.0f / screenWidth;
                float videoRate = frameWidth * 1.0f / frameHeight;
                if (frameRate == videoRate) {
                    clampOffsets();
                } else if (frameRate < videoRate) {
                    // When the wider video is letterboxed, offsetX stays within [1 - 2*scale, -1]
                    // until scale reaches the fit scale. After that it stays within [targetScale - 2*scale,
                    // -targetScale].
                    float targetScale = videoRate / frameRate;
                    if (scale < targetScale) {
                        if (offsetX > -1) {
                            offsetX = -1;
                        }
                        if (offsetX < 1 - scale * 2) {
                            offsetX = 1 - scale * 2;
                        }
                    } else {
                        if (offsetX > -targetScale * 1) {
                            offsetX = -targetScale * 1;
                        }
                        if (offsetX < 1 * targetScale - 2 * scale) {
                            offsetX = 1 * targetScale - 2 * scale;
                        }
                    }
                    if (offsetY < 1) {
                        offsetY = 1;
                    }
                    if (offsetY > scale * 2 - 1) {
                        offsetY = scale * 2 - 1;
                    }
                } else {
                    // Mirrors the branch above on the vertical axis. offsetY is held in
                    // 1..2*scale-1 below the fit scale, and in targetScale..2*scale-targetScale at
                    // or above it.
                    float targetScale = 1 * frameRate / videoRate;
                    if (offsetX > -1) {
                        offsetX = -1;
                    }
                    if (offsetX < 1 - scale * 2) {
                        offsetX = 1 - scale * 2;
                    }
                    if (scale < targetScale) {
                        if (offsetY < 1) {
                            offsetY = 1;
                        }
                        if (offsetY > 2 * scale - 1) {
                            offsetY = 2 * scale - 1;
                        }
                    } else {
                        if (offsetY < targetScale) {
                            offsetY = targetScale;
                        }
                        if (offsetY > 2 * scale - targetScale) {
                            offsetY = 2 * scale - targetScale;
                        }
                    }
                }
            } else {
                offsetX += (dx) * 2f / screenWidth;
                offsetY += (dy) * 2f / screenHeight;
                clampOffsets();
            }
        }
        // Pushes the clamped offsets to the drawer; updateFrameSize also recomputes the aspect
        // rates.
        updateFrameSize(frameWidth, this.frameHeight);
    }

    /**
     * Toggles over 300 ms between scale 3 and the base scale around the view-pixel point x, y. The
     * base scale is fitScale when keepAspect is set, otherwise 1.
     */
    public void animateZoom(float x, float y) {
        if (animating) {
            return;
        }
        animating = true;
        ValueAnimator animator;
        final float focusX = x;
        final float focusY = y;
        if (keepAspect) {
            if (scale > fitScale) {
                animator = ValueAnimator.ofFloat(scale, fitScale);
            } else {
                animator = ValueAnimator.ofFloat(scale, 3f);
            }
        } else {
            if (scale > 1) {
                animator = ValueAnimator.ofFloat(scale, 1);
            } else {
                animator = ValueAnimator.ofFloat(scale, 3f);
            }
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float targetScale = (Float) valueAnimator.getAnimatedValue();
                // Each step passes the animated value as targetScale, so applyZoom sets the scale
                // to it and keeps the focus point fixed. The listener gets finished false on each
                // step, then the settled scale with finished true at the end.
                applyZoom(getScale(), focusX, focusY, targetScale);
                if (zoomListener != null) {
                    zoomListener.onZoomChanged(targetScale, false);
                }
            }
        });
        animator.setDuration(300);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animating = false;
                if (zoomListener != null) {
                    zoomListener.onZoomChanged(getScale(), true);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    /**
     * Drops the listeners, buffers and drawer and empties the handler's queue. The handler field
     * is then null, so methods that post or remove messages must no longer be called.
     */
    public void release() {
        surfaceView = null;
        sizeListener = null;
        zoomListener = null;
        yuvBuffer = null;
        yuvDrawer = null;
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    public void cancelPendingReset() {
        handler.removeMessages(0);
    }

    /**
     * Returns to scale 1 with the picture filling the view; does nothing before the first valid
     * frame.
     */
    public void resetView() {
        if (frameWidth == 0 || frameHeight == 0) {
            return;
        }
        resetTransform();
        updateFrameSize(frameWidth, this.frameHeight);
    }

    public void applyZoom(float scaleFactor, float focusX, float focusY, float targetScale) {
        // A positive targetScale replaces the scale outright; zero or less multiplies the current
        // scale by scaleFactor. The result is then held within 1..10.
        float newScale = targetScale > 0 ? targetScale :
                this.scale * scaleFactor;
        if (newScale <= 1) {
            newScale = 1;
        } else if (newScale >= 10) {
            newScale = 10;
        }
        // 计算缩放点对应的纹理坐标
        float scaleX = (focusX - screenWidth / 2f) / (screenWidth / 2f);
        // The y axis is flipped so that pixel rows counting downward become upward -1..1 units;
        // the view centre maps to 0, 0.
        float scaleY = (screenHeight / 2f - focusY) / (screenHeight / 2f);
        // 更新偏移量，以保持缩放点在视图中的位置不变
        offsetX = scaleX + (offsetX - scaleX) * (newScale / scale);
        offsetY = scaleY + (offsetY - scaleY) * (newScale / scale);
        // Offsets scale about the focus point so that point stays put. Example: going from scale 1
        // to 2 about the centre (0, 0) turns offsetX -1 into -2 and offsetY 1 into 2, so the
        // picture spans -2..2 around the same centre.
        scale = newScale;
        // Clamps the new offsets to the view and pushes the coordinates to the drawer.
        applyPan(0, 0, true);
    }

    public interface SizeChangeListener {
        /**
         * 获取到有效帧尺寸时回调
         */
        void onSizeChanged();
    }

    public interface ZoomListener {
        void onZoomChanged(float scale, boolean finished);
    }

    /**
     * Turning rendering on requests a frame, which restarts the self-requesting draw loop.
     */
    public void setRendering(boolean rendering) {
        this.rendering = rendering;
        if (surfaceView != null) {
            if (rendering)
                surfaceView.requestRender();
        }
    }

    public void setZoomListener(ZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }

    public float getFitScale() {
        return fitScale;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Disabling frames also stops rendering, so the loop ends rather than redrawing the last
     * frame.
     */
    public void setFrameEnabled(boolean frameEnabled) {
        this.frameEnabled = frameEnabled;
        setRendering(frameEnabled);
    }

    /**
     * Takes effect the next time updateFrameSize runs, such as on the next frame or pan. Only 0,
     * 90 and 180 get their own corner orders; other values share one.
     */
    public void setRotation(int r) {
        this.rotation = r;
    }

    /**
     * Returns true whenever keepAspect is off. With it on, returns true only when the view's
     * height-over-width ratio is at least the frame's width-over-height ratio; for example, a
     * 1080x1920 view (1.778) with a 1280x720 frame (1.778) gives true.
     */
    public boolean isKeepAspect() {
        if (keepAspect) {
            float frameRate = screenHeight * 1.0f / screenWidth;
            float videoRate = frameWidth * 1.0f / frameHeight;
            return frameRate >= videoRate;
        }
        return true;
    }
}
