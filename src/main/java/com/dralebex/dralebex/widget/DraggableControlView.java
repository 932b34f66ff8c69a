/*
 * Draws a circular direction pad of four 90° wedges with arrow icons around a cleared centre disc,
 * and reports touches to a DirectionCallback as 1 up, 2 down, 4 left, 8 right and 0 release, while
 * -1 marks a centre touch internally. ACTION_DOWN classifies the touch in calculateDirection.
 * ACTION_MOVE runs checkTouchInterval and, after a press on the centre, drags the view with
 * layout() inside the parent's bounds. A tap on the centre makes animateSize toggle between the
 * first measured size and the disc's diameter. Size and position are kept per orientation, and
 * minTouchInterval with a Handler delays the release 0.
 */
package com.dralebex.dralebex.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

@SuppressLint("AppCompatCustomView")
public class DraggableControlView
        extends View {

    private String tag = "DraggableControlView";

    /**
     * 竖屏与横屏下控件当前的尺寸。
     * 首次测量时设为测量得到的尺寸，之后由尺寸缩放动画修改。
     */
    private int portraitWidth = 0;
    private int portraitHeight = 0;
    private int landscapeWidth = 0;
    private int landscapeHeight = 0;

    /** 圆形按钮的宽度 */
    private int baseWidth = 0;
    /**
     * Set from the first measurement and never changed afterwards; it is the expanded size that
     * animateSize returns to and the base that radius and the arrow sizes are scaled from.
     */
    private int baseHeight = 0;

    /** onTouchEvent上一次对X&Y的捕获 */
    private float touchDownX;
    /**
     * Set only on ACTION_DOWN, in view-local coordinates.
     */
    private float touchDownY;

    /** 当前是正在触碰中心大按钮 */
    private boolean dragging = false;

    /** 当前触碰中心按钮的某一方向 */
    private byte direction = -1;

    /** 当前按下方向的色值 */
    private int activeColor = 0x80000000;

    /**
     * Colour of every wedge that is not pressed, and of all four when no direction is pressed.
     */
    private int normalColor = 0x40000000;

    /**
     * Translucent fill for the centre disc, drawn after the wedge colour under it has been cleared
     * so the two do not mix.
     */
    private int centerColor = 0x40B9B9B9;

    /** 代表四个方向的图标 */
    private Bitmap[] arrowIcons = new Bitmap[4];

    /** 固定尺寸，代表自身中心大按钮的半径 */
    private int radius = 0;

    /** 固定尺寸，每个箭头的长度 */
    private int arrowSize = 0;

    /** 固定尺寸，每个箭头的厚度 */
    private int arrowThickness = 0;

    /** 固定尺寸，每个箭头距离四周方位上的边距 */
    private int arrowMargin = 0;

    /** 按钮停留在屏幕上的位置，横屏与竖屏下的不同。全为-1时表示还没有确定位置，不要干涉。有不为-1的值时，表示显示在上次停留的位置 */
    private int portraitLeft    = -1;
    private int portraitRight   = -1;
    private int portraitTop     = -1;
    private int portraitBottom  = -1;
    /**
     * Written only by a drag in onTouchEvent and by animateSize, so each orientation keeps its own
     * last spot; the runnable posted from onMeasure reapplies the set for the current orientation.
     */
    private int landscapeLeft   = -1;
    private int landscapeRight  = -1;
    private int landscapeTop    = -1;
    private int landscapeBottom = -1;

    /** 绘图时用的 */
    private Paint paint;
    /**
     * Reused by every onDraw call: bounds spans the current size, and srcRect/dstRect map each
     * whole arrow bitmap into its slot.
     */
    private RectF bounds      = new RectF();
    private Path  clipPath    = new Path();
    private Rect  srcRect     = new Rect();
    private RectF dstRect     = new RectF();
    /**
     * Display size read once on the first measure; it is used as the movement bounds only when the
     * view has no parent.
     */
    private Point screenSize;
    /**
     * Parent width and height, set in the runnable posted from onMeasure; drags and size
     * animations clamp the view's edges to 0..screenWidth and 0..screenHeight.
     */
    private int   screenWidth;
    private int   screenHeight;

    /** 按下某一方向后，到发送方向0之前至少保持的时间 */
    private long minTouchInterval = 0;

    /** 上一次按下某一方向时的时间 */
    private long lastTouchTime = 0;

    /** 此变量受时间间隔控制 */
    private boolean touchEnabled = true;

    /** 等待时间结束后，恢复触摸并发送方向0 */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // The wait started by checkTouchInterval or ACTION_UP is over, so touches are accepted
            // again.
            touchEnabled = true;
            // A direction still shown is released here; notifyDirection sends the 0 only if a
            // direction was sent and not yet released.
            if(direction != 0) {
                notifyDirection((byte) 0, true);
                direction = 0;
                invalidate();
            }
            // Returning false lets Handler.handleMessage run as well, which does nothing for a
            // plain Handler.
            return false;
        }
    });
    
    /** 当按钮没有进行缩放动画，而是停留在某个尺寸时，一定为true */
    private boolean idle = true;
    
    /** 一次拖动，只要移动过，不论多小，都算移动过 */
    private boolean moved = false;
    
    /** 是否已发送过某一方向，而尚未发送对应的方向0 */
    private boolean directionSent = false;
    
    /**
     * Receives 1, 2, 4 or 8 when a wedge is pressed and 0 when it is released; -1, the centre, is
     * never passed on.
     */
    public interface DirectionCallback {
        /**
         * 方向改变回调。
         *
         * @param direction 操作的方向，0表示松开
         */
        void onDirectionChanged(byte direction);
    }

    /** 记录点击事件回调 */
    private DirectionCallback clickCallback;

    public DraggableControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraggableControlView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A software layer gives the view its own off-screen buffer, so the PorterDuff CLEAR in
        // onDraw erases only this view's pixels.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        arrowIcons[0] = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.__picker_ic_arrow_top_gray_108);
        arrowIcons[1] = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.__picker_ic_arrow_bottom_gray_108);
        arrowIcons[2] = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.__picker_ic_arrow_left_gray_108);
        arrowIcons[3] = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.__picker_ic_arrow_right_gray_108);
    }

    /**
     * Forwards a code to clickCallback; with no callback set, nothing is sent and directionSent is
     * left unchanged.
     */
    private void notifyDirection(byte dir, boolean blankOnly) {
        if(clickCallback == null) {
            return;
        }
        
        // blankOnly is used for the release 0: it goes out at most once per press, because
        // directionSent is cleared here and set again only by calculateDirection.
        if(blankOnly) {
            //只有在发送过某一方向以后，才发送方向0
            if(!directionSent) {
                return;
            }
            directionSent = false;
        }

        clickCallback.onDirectionChanged(dir);
    }

    /**
     * 手指移出圆形区域时，若按下方向已超过最小间隔，则重置方向为0并notifyDirection，否则等待剩余时间后再处理
     */
    private void checkTouchInterval(float newX, float newY, int centerX,
            int centerY) {
        // Only a finger that has left the pad matters here: width and height are kept equal, so
        // centerX, half the width, is the radius of the outer circle.
        float differX = Math.abs(newX - centerX);
        float differY = Math.abs(newY - centerY);
        double distance = Math.sqrt(differX * differX + differY * differY);
        if(distance > centerX) {
            long now = System.currentTimeMillis();
            long differ = now - lastTouchTime;
            // Once the press has lasted longer than minTouchInterval the direction is released at
            // once; otherwise touches stop and the Handler finishes after the rest of the time,
            // e.g. interval 200 ms, pressed 150 ms ago, so it waits 50 ms.
            if(differ > minTouchInterval) {
                //超过最小间隔，修改状态，发送消息
                if(direction != 0) {
                    notifyDirection((byte) 0, true);
                }
                direction = 0;
            } else {
                //未到最小间隔，停止触摸，等待剩余时间
                touchEnabled = false;
                handler.sendEmptyMessageDelayed(1, minTouchInterval - differ);
            }
        }

        invalidate();
    }

    /**
     * Sorts a touch into three zones by its distance from the centre: outside the outer circle
     * (0), inside the centre disc (-1, which allows a drag) or the ring between them, where the
     * angle picks a wedge. Only a ring touch updates lastTouchTime and reaches the callback.
     */
    private void calculateDirection(float X, float Y, int centerX,
            int centerY) {
        float disX = X - centerX;
        float differX = Math.abs(disX);
        float differY = Math.abs(Y - centerY);
        double distance = Math.sqrt(differX * differX + differY * differY);

        //先预设为未触碰中心按钮
        dragging = false;
        if(distance > centerX) {
            //超出主圆形的半径，不作处理
            direction = 0;
        } else if(distance < radius) {
            dragging = true;
            //落在中心大圆区域内，即拖动事件区域
            direction = -1;
        } else {
            // Start of the press, timed against minTouchInterval on release.
            lastTouchTime = System.currentTimeMillis();

            //rad在0~pi/2之间，按与水平方向的夹角区分上下与左右
            double rad = Math.asin(differY / distance);
            // Example with centre (94, 94) and radius 34: a touch at (150, 60) gives differX 56,
            // differY 34 and distance ≈ 65.5, so it lies in the ring; asin(34 / 65.5) ≈ 31°, which
            // is not over 45, and disX ≥ 0 makes it 8, right.
            long half = Math.round(rad / Math.PI * 180);
            // disY is positive above the centre, since screen Y grows downward.
            float disY = centerY - Y;
            // Steeper than 45° picks up (1) or down (2) by the sign of disY, otherwise right (8)
            // or left (4) by the sign of disX; exactly 45° counts as horizontal.
            if(disX >= 0 && disY >= 0) {
                if(half > 45) {
                    direction = 1;
                } else {
                    direction = 8;
                }
            } else if(disX < 0 && disY >= 0) {
                if(half > 45) {
                    direction = 1;
                } else {
                    direction = 4;
                }
            } else if(disX < 0 && disY < 0) {
                if(half > 45) {
                    direction = 2;
                } else {
                    direction = 4;
                }
            } else if(disX >= 0 && disY < 0) {
                if(half > 45) {
                    direction = 2;
                } else {
                    direction = 8;
                }
            }
        }

        // 0 and -1 are never sent from here; directionSent records that a release 0 is now owed.
        if(direction != 0 && direction != -1) {
            directionSent = true;
            notifyDirection(direction, false);
        }

        invalidate();
    }

    private Point readDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Toggles the size over 300 ms: at baseWidth it shrinks to the centre disc's diameter, radius
     * * 2, and at any other width it grows back to baseHeight. idle stays false until the
     * animation ends, so a centre tap on ACTION_UP cannot start a second one meanwhile.
     */
    public void animateSize() {
        idle = false;

        int measuredWidth = getViewCurrentWidth();
        ValueAnimator animator;
        if(measuredWidth == baseWidth) {
            animator = ValueAnimator.ofInt(measuredWidth, radius * 2);
        } else {
            animator = ValueAnimator.ofInt(measuredWidth, baseHeight);
        }

        // The centre is captured once from the current layout, so the view shrinks or grows around
        // a fixed point.
        final int centerX = getLeft() + (getRight() - getLeft()) / 2;
        final int centerY = getTop() + (getBottom() - getTop()) / 2;

        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int newSize = (int) animation.getAnimatedValue();

                // Both sides get the same value, keeping the view square for onMeasure and onDraw.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    portraitWidth = newSize;
                    portraitHeight = newSize;
                } else {
                    landscapeWidth = newSize;
                    landscapeHeight = newSize;
                }

                int left = centerX - newSize / 2;
                int right = centerX + newSize / 2;
                int top = centerY - newSize / 2;
                int bottom = centerY + newSize / 2;

                // Clamping keeps the view inside the parent: e.g. newSize 188 centred at x = 50
                // gives left -44, which becomes 0..188.
                if(left < 0) {
                    left = 0;
                    right = newSize;
                } else if(right > screenWidth) {
                    right = screenWidth;
                    left = right - newSize;
                }

                if(top < 0) {
                    top = 0;
                    bottom = newSize;
                } else if(bottom > screenHeight) {
                    top = screenHeight - newSize;
                    bottom = screenHeight;
                }

                // Storing the bounds lets the runnable posted from onMeasure put the view back
                // here after later layout passes.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    portraitLeft = left;
                    portraitRight = right;
                    portraitTop = top;
                    portraitBottom = bottom;
                } else {
                    landscapeLeft = left;
                    landscapeRight = right;
                    landscapeTop = top;
                    landscapeBottom = bottom;
                }
                // layout() is called directly, so the view moves and resizes without a new measure
                // pass.
                layout(left, top, right, bottom);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only here is idle set back to true, allowing the next centre tap to animate.
                idle = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Height for the current orientation, as set by the first measure or by animateSize.
     */
    public int getViewCurrentHeight() {
        int measuredHeight = 0;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            measuredHeight = portraitHeight;
        } else {
            measuredHeight = landscapeHeight;
        }
        return measuredHeight;
    }

    /**
     * animateSize compares this with baseWidth to decide whether to shrink or grow.
     */
    public int getViewCurrentWidth() {
        int measuredWidth = 0;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            measuredWidth = portraitWidth;
        } else {
            measuredWidth = landscapeWidth;
        }
        return measuredWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawing uses the stored per-orientation size, so it follows the values set by the size
        // animation.
        final int measuredWidth = getViewCurrentWidth();
        final int measuredHeight = getViewCurrentHeight();

        bounds.set(0, 0, measuredWidth, measuredHeight);
        // Android angles start at 3 o'clock and run clockwise, so the wedge from -45° is right
        // (8), from 45° down (2), from 135° left (4) and from 225° up (1); the pressed one takes
        // activeColor, and 0 or -1 draws all four in normalColor.
        switch(direction) {
        case 8:
            paint.setColor(activeColor);
            canvas.drawArc(bounds, -45, 90, true, paint);
            paint.setColor(normalColor);
            canvas.drawArc(bounds, 45, 90, true, paint);
            canvas.drawArc(bounds, 135, 90, true, paint);
            canvas.drawArc(bounds, 225, 90, true, paint);
            break;
        case 4:
            paint.setColor(activeColor);
            canvas.drawArc(bounds, 135, 90, true, paint);
            paint.setColor(normalColor);
            canvas.drawArc(bounds, -45, 90, true, paint);
            canvas.drawArc(bounds, 45, 90, true, paint);
            canvas.drawArc(bounds, 225, 90, true, paint);
            break;
        case 2:
            paint.setColor(activeColor);
            canvas.drawArc(bounds, 45, 90, true, paint);
            paint.setColor(normalColor);
            canvas.drawArc(bounds, -45, 90, true, paint);
            canvas.drawArc(bounds, 135, 90, true, paint);
            canvas.drawArc(bounds, 225, 90, true, paint);
            break;
        case 1:
            paint.setColor(activeColor);
            canvas.drawArc(bounds, 225, 90, true, paint);
            paint.setColor(normalColor);
            canvas.drawArc(bounds, 45, 90, true, paint);
            canvas.drawArc(bounds, -45, 90, true, paint);
            canvas.drawArc(bounds, 135, 90, true, paint);
            break;
        case 0:
        default:
            paint.setColor(normalColor);
            canvas.drawArc(bounds, -45, 90, true, paint);
            canvas.drawArc(bounds, 45, 90, true, paint);
            canvas.drawArc(bounds, 135, 90, true, paint);
            canvas.drawArc(bounds, 225, 90, true, paint);
            break;
        }

        // The wedges meet at the centre, so the disc area is cleared to transparent first; save
        // and restore limit the circular clip to that clear alone.
        clipPath.reset();
        canvas.save();
        clipPath.addCircle(bounds.width() / 2, bounds.height() / 2, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        canvas.restore();

        paint.setColor(centerColor);
        canvas.drawCircle(bounds.width() / 2, bounds.height() / 2, radius, paint);

        // Each arrow bitmap is scaled whole into its slot: the top one is arrowSize wide and
        // arrowThickness tall, arrowMargin below the top edge and centred, e.g. width 188 gives x
        // 84..104 and y 20..32.
        srcRect.set(0, 0, arrowIcons[0].getWidth(), arrowIcons[0].getHeight());
        dstRect.set(bounds.width() / 2 - arrowSize / 2.0F, arrowMargin,
                bounds.width() / 2 + arrowSize / 2.0F, arrowMargin + arrowThickness);
        canvas.drawBitmap(arrowIcons[0], srcRect, dstRect, null);

        srcRect.set(0, 0, arrowIcons[1].getWidth(), arrowIcons[1].getHeight());
        dstRect.set(bounds.width() / 2 - arrowSize / 2.0F,
                measuredHeight - arrowMargin - arrowThickness,
                bounds.width() / 2 + arrowSize / 2.0F, measuredHeight - arrowMargin);
        canvas.drawBitmap(arrowIcons[1], srcRect, dstRect, null);

        srcRect.set(0, 0, arrowIcons[2].getWidth(), arrowIcons[2].getHeight());
        // The left and right slots swap the sides: arrowThickness wide and arrowSize tall, centred
        // vertically.
        dstRect.set(arrowMargin,
                bounds.height() / 2 - arrowSize / 2.0F,
                arrowMargin + arrowThickness,
                bounds.height() / 2 + arrowSize / 2.0F);
        canvas.drawBitmap(arrowIcons[2], srcRect, dstRect, null);

        srcRect.set(0, 0, arrowIcons[3].getWidth(), arrowIcons[3].getHeight());
        dstRect.set(measuredWidth - arrowMargin - arrowThickness,
                bounds.height() / 2 - arrowSize / 2.0F,
                measuredWidth - arrowMargin,
                bounds.height() / 2 + arrowSize / 2.0F);
        canvas.drawBitmap(arrowIcons[3], srcRect, dstRect, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //使宽等于高
        setMeasuredDimension(widthMeasureSpec, widthMeasureSpec);
        // The first pass fixes the base size and every size derived from it; later passes report
        // the stored size for the current orientation, which animateSize may have changed.
        if(baseWidth == 0) {
            baseWidth = getMeasuredWidth();
            baseHeight = getMeasuredHeight();
            portraitWidth = baseWidth;
            portraitHeight = baseHeight;
            landscapeWidth = baseWidth;
            landscapeHeight = baseHeight;

            paint = new Paint();
            paint.setAntiAlias(true);

            // Sizes are scaled from a 94-unit design: e.g. baseWidth 188 gives radius 68 / 2 = 34,
            // arrowSize 20, arrowThickness 12 and arrowMargin 20.
            radius = (int) (baseWidth * 34.0 / 94.0) / 2;
            arrowSize = (int) (baseWidth * 10.0 / 94.0);
            arrowThickness = (int) (baseWidth * 6.0 / 94.0);
            arrowMargin = (int) (baseWidth * 10.0 / 94.0);

            screenSize = readDisplaySize(App.getInstance());
        } else {
            setMeasuredDimension(getViewCurrentWidth(), getViewCurrentHeight());
        }

        //读取父布局尺寸作为可移动范围，并还原上次停留的位置
        post(new Runnable() {
            @Override
            public void run() {
                // Posted, so it runs after this layout pass, when the parent has a size and a
                // saved position can override where the parent placed the view.
                ViewGroup parent = (ViewGroup) getParent();
                if(parent != null) {
                    screenWidth = parent.getWidth();
                    screenHeight = parent.getHeight();
                } else {
                    screenWidth = screenSize.x;
                    screenHeight = screenSize.y;
                }

                if(getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT) {
                    // Any field other than -1 means a saved position exists for this orientation.
                    if(portraitLeft != -1 || portraitRight != -1 ||
                            portraitTop != -1 || portraitBottom != -1) {
                        layout(portraitLeft, portraitTop, portraitRight, portraitBottom);
                    }
                } else {
                    if(landscapeLeft != -1 || landscapeRight != -1 ||
                            landscapeTop != -1 || landscapeBottom != -1) {
                        layout(landscapeLeft, landscapeTop, landscapeRight, landscapeBottom);
                    }
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // While touches are blocked for minTouchInterval, or the view is disabled, events are
        // refused; returning false on ACTION_DOWN also means the rest of that gesture is not
        // delivered here.
        if(!isEnabled() || !touchEnabled) {
            return false;
        }

        int centerX;
        int centerY;
        
        long now = 0;
        long differ = 0;

        final int measuredWidth = getViewCurrentWidth();
        final int measuredHeight = getViewCurrentHeight();

        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchDownX = event.getX();
            touchDownY = event.getY();
            moved = false;

            // Event coordinates are view-local, so the centre is half the stored size.
            centerX = measuredWidth / 2;
            centerY = measuredHeight / 2;
            calculateDirection(touchDownX, touchDownY, centerX, centerY);
            break;
        case MotionEvent.ACTION_MOVE:
            // Offsets are measured from the down point in view-local coordinates; since each
            // layout() below moves the view under the finger, they give the movement since the
            // last move rather than the total drag.
            float offsetX = event.getX() - touchDownX;
            float offsetY = event.getY() - touchDownY;
            centerX = measuredWidth / 2;
            centerY = measuredHeight / 2;
            // Leaving the outer circle releases a pressed direction even before the finger lifts.
            checkTouchInterval(event.getX(), event.getY(), centerX, centerY);
            // The view moves only once the finger is more than 10 px from the down point on either
            // axis, so small jitter during a centre tap keeps it a tap.
            if(dragging && (Math.abs(offsetX) > 10 ||
                    Math.abs(offsetY) > 10)) {
                //判断是否超出边界，x轴
                int targetLeft = (int) (getLeft() + offsetX);
                int targetRight = targetLeft + measuredWidth;
                //判断是否超出边界，y轴
                int targetTop = (int) (getTop() + offsetY);
                int targetBottom = targetTop + measuredHeight;
                // Example: with parent width 1080 and size 188, a targetLeft of 950 gives
                // targetRight 1138, so the view is set to 892..1080.
                if(targetLeft < 0) {
                    targetLeft = 0;
                    targetRight = measuredWidth;
                } else if(targetRight > screenWidth) {
                    targetLeft = screenWidth - measuredWidth;
                    targetRight = screenWidth;
                }
                    
                if(targetTop < 0) {
                    targetTop = 0;
                    targetBottom = measuredHeight;
                } else if(targetBottom > screenHeight) {
                    targetTop = screenHeight - measuredHeight;
                    targetBottom = screenHeight;
                }
                // moved stops the ACTION_UP of this gesture from counting as a tap on the centre.
                moved = true;
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    portraitLeft = targetLeft;
                    portraitRight = targetRight;
                    portraitTop = targetTop;
                    portraitBottom = targetBottom;
                } else {
                    landscapeLeft = targetLeft;
                    landscapeRight = targetRight;
                    landscapeTop = targetTop;
                    landscapeBottom = targetBottom;
                }
                layout(targetLeft, targetTop, targetRight, targetBottom);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Elapsed time is measured from the last ring press, since touches on the centre or
            // outside do not update lastTouchTime.
            now = System.currentTimeMillis();
            differ = now - lastTouchTime;
            if(differ > minTouchInterval) {
                // A centre touch (-1) counts as a tap only when no resize is running and the view
                // was not dragged; ring and outside touches always pass.
                if((idle && !moved) || this.direction != -1) {
                    if(this.direction == -1) {
                        //方向为-1时的结束，变更尺寸
                        animateSize();
                    } else if(this.direction != 0) {
                        //原先正在发送某种表示方向的数值，则需要变为0，因此要额外发送一个0
                        notifyDirection((byte) 0, true);
                    }
                }
                // direction is reset after any UP or CANCEL in this branch, even when the check
                // above was not met.
                direction = 0;
                invalidate();
            } else {
                // Before minTouchInterval has passed, a centre tap still resizes at once, while
                // any other touch is held: touches stop and the Handler sends the 0 after the
                // remaining time.
                if((idle && !moved) || this.direction != -1) {
                    if(this.direction == -1) {
                        //方向为-1时的结束，变更尺寸
                        animateSize();
                        direction = 0;
                        invalidate();
                    } else {
                        //差值小于最小值，则进入最小时间间隔等待事件，同时停止触摸
                        touchEnabled = false;
                        handler.sendEmptyMessageDelayed(1, minTouchInterval - differ);
                    }
                }
            }
            break;
        }

        return true;
    }

    /**
     * notifyDirection skips sending while no callback is set, so null stops all callbacks.
     */
    public void setClickCallback(DirectionCallback callback) {
        clickCallback = callback;
    }

    /**
     * Minimum time in ms between a direction press and its release 0; the default 0 releases
     * without waiting.
     */
    public void setMiniTouchTimeInterval(long miniInterval) {
        this.minTouchInterval = miniInterval;
    }
}
