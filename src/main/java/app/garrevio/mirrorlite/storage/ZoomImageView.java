/*
 * Draws one bitmap through a Matrix and lets the user pan with one finger, pinch between minScale
 * and maxScale, and double-tap to switch between those scales. setImageBitmap and onSizeChanged
 * build the starting matrix from defaultScale and record that starting scale as minScale. Touch
 * handling edits the matrix and mirrors its scale and translation into fields. When a gesture
 * ends, fixBounds picks an allowed translation that panRunnable slides to in steps, while
 * zoomRunnable animates double-tap zoom and then calls fixBounds. The animating flag, set by these
 * paths, makes onTouchEvent skip its own handling until the animation ends.
 */
package app.garrevio.mirrorlite.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ZoomImageView extends View
{

    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * scale, translateX and translateY mirror the current matrix and are refreshed after each
     * change; targetScale, pivotX and pivotY drive zoomRunnable, and targetX and targetY drive
     * panRunnable.
     */
    float scale, minScale, targetScale, scaleRatio, zoomStep, translateX, translateY, targetX,targetY;
    float pivotX, pivotY;

    /**
     * 0 fits the bitmap to the view; any other value shows it at scale 1.
     */
    private int defaultScale = 0;

    private int viewWidth;
    private int viewHeight;

    Paint paint;
    /**
     * Upper zoom limit; the lower limit minScale is the starting scale.
     */
    float maxScale=8;

    Matrix imageMatrix = new Matrix();
    /**
     * Snapshot taken when a drag or pinch starts; each move recomputes from it rather than from
     * the last frame, so small errors do not build up.
     */
    Matrix savedMatrix = new Matrix();
    PointF lastTouch = new PointF();    //last touch during dragging
    int touchMode = NONE;
    boolean animating=false;

    /**
     * Finger spacing at pinch start, the divisor of the pinch scale factor.
     */
    float startDistance = 1f;

    PointF midPoint = new PointF();
    private Bitmap bitmap=null;

    /**
     * Posts the animation runnables to the looper of the thread that created the view.
     */
    private Handler handler = new Handler();
    private GestureDetector gestureDetector;

    public ZoomImageView(Context context)
    {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);

        initPaint();
        gestureDetector =new GestureDetector(new GestureListener());
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener
    {

        /**
         * Returning false leaves ACTION_DOWN unconsumed, so onTouchEvent still starts its own
         * drag.
         */
        @Override
        public boolean onDown(MotionEvent event)
        {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        /**
         * Targets maxScale unless scale is already within 0.1 of it, then minScale, zooming about
         * the tapped point: at scale 1 with maxScale 8 the target is 8. Returning true stops
         * onTouchEvent before its own handling.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            if(animating)
                return true;
            zoomStep =1;

            animating = true;

            pivotX =e.getX();
            pivotY =e.getY();

            // toggle between maximum and minimum zoom
            if(Math.abs(scale -maxScale)>0.1)
                targetScale = maxScale;
            else
                targetScale = minScale;

            scaleRatio = targetScale/ scale;

            handler.removeCallbacks(zoomRunnable);
            handler.post(zoomRunnable);
            return true;
        }

    }

    /**
     * Runs after a gesture or zoom. It first scales back up to minScale about the view centre,
     * then picks a target translation: where the scaled bitmap is larger than the view on an axis,
     * translation must stay between view size minus bitmap size and 0; where it fits, the bitmap
     * is centred.
     */
    private void fixBounds()
    {

        if(bitmap==null)
            return;

        float[] values = new float[9];
        imageMatrix.getValues(values);

        scale=values[0];
        if(scale<minScale)
        {
            float toScale = minScale/scale;
            float midX = viewWidth/2;
            float midY = viewHeight/2;
            imageMatrix.postScale(toScale,toScale,midX,midY);
            invalidate();
        }


        imageMatrix.getValues(values);
        scale=values[0];
        translateX = values[Matrix.MTRANS_X];
        translateY = values[Matrix.MTRANS_Y];



        // View width 1080 and bitmap width 2000 at scale 1 give widthStart -920, so translateX 50
        // targets 0 and -1000 targets -920; a bitmap 600 wide gives 480 and is centred at 240.
        int widthStart = viewWidth -  (int)(bitmap.getWidth()*scale);
        int heightStart = viewHeight -  (int)(bitmap.getHeight()*scale);

        boolean fixHorizontal=false;
        boolean fixVertical=false;

        if(widthStart<0)
        {
            if(translateX>0)
            {
                targetX = 0;
                fixHorizontal=true;
            }
            else if(translateX<(widthStart ))
            {
                targetX = widthStart ;
                fixHorizontal =true;
            }
        }
        else
        {
            targetX = widthStart/2;
            fixHorizontal=true;
        }

        if(heightStart<0)
        {
            if(translateY>0)
            {
                targetY = 0;
                fixVertical =true;
            }
            else if(translateY<(heightStart))
            {
                targetY = heightStart;
                fixVertical =true;
            }
        }
        else
        {
            targetY= heightStart/2;
            fixVertical =true;
        }

        // An axis needing no fix keeps its current translation. A fitting axis always sets its
        // flag, so this also runs when the image is already centred, and panRunnable then ends on
        // its first run.
        if(fixHorizontal||fixVertical)
        {
            if(!fixVertical)
                targetY = translateY;
            if(!fixHorizontal)
                targetX = translateX;
            animating = true;
            handler.removeCallbacks(panRunnable);
            handler.postDelayed(panRunnable,100);
        }

    }

    private void initPaint()
    {
        paint = new Paint();
    }

    private void computeMidPoint(PointF point, MotionEvent event)
    {
        // Midpoint of the first two pointers, the fixed point for pinch scaling.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private float spacing(MotionEvent event)
    {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public int getDefaultScale()
    {
        return defaultScale;
    }

    public Bitmap getPhotoBitmap()
    {
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (bitmap != null)
        {
            if (canvas != null)
            {
                canvas.drawBitmap(bitmap, imageMatrix, paint);
            }
        }
    }

    /**
     * Rebuilds the starting matrix when the size changes, discarding any zoom or pan. With
     * defaultScale 0 the bitmap fills the width and is centred vertically: view 1080x1920 and
     * bitmap 2160x1440 give scale 0.5, scaled height 720 and offset 600.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {

        super.onSizeChanged(width, height, oldWidth, oldHeight);

        viewWidth = width;
        viewHeight= height;

        if (bitmap != null)
        {

            int bitmapHeight = bitmap.getHeight();
            int bitmapWidth = bitmap.getWidth();

            if(defaultScale ==0)
            {

                float scale = (float) viewWidth / bitmapWidth;
                int scaledHeight = (int) (bitmapHeight * scale);
                // Fit the width and center the image vertically
                int scaledHeightOffset = (viewHeight - scaledHeight) / 2;
                imageMatrix.setScale(scale, scale);
                imageMatrix.postTranslate(0, scaledHeightOffset);

                translateX = 0;
                translateY = scaledHeightOffset;
                this.scale = scale;
                minScale = this.scale;

            }
            else    //original size
            {
                int scaledWidthOffset=0;
                int scaledHeightOffset=0;
                imageMatrix.reset();

                // At original size only one axis is centred: horizontally when the bitmap fits the
                // width, otherwise vertically, with a negative offset if it is taller than the
                // view.
                if(bitmapWidth<=viewWidth)
                {
                    scaledWidthOffset = (viewWidth- bitmapWidth)/2;
                    imageMatrix.postTranslate(scaledWidthOffset, 0);
                }
                else
                {
                    scaledHeightOffset = (viewHeight - bitmapHeight)/2;
                    imageMatrix.postTranslate(0, scaledHeightOffset);
                }
                translateX = scaledWidthOffset;
                translateY = scaledHeightOffset;
                this.scale = 1;
                minScale = this.scale;
            }

            invalidate();

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        // The detector sees every event first; when it consumes one, as on a double tap, nothing
        // more is done here.
        if(gestureDetector.onTouchEvent(event))
        {
            return true;
        }

        if(animating)
            return true;

        float[] values = new float[9];

        int touchEventAction = event.getAction();
        switch (touchEventAction & MotionEvent.ACTION_MASK)
        {

            case MotionEvent.ACTION_DOWN:  // first finger down only

                if(!animating) {
                    savedMatrix.set(imageMatrix);
                    lastTouch.set(event.getX(), event.getY());
                    touchMode = DRAG;
                }
                break;

            // ACTION_UP falls through, so either lift ends the gesture and runs fixBounds; after
            // POINTER_UP the mode is NONE, so the remaining finger does not drag until a new
            // ACTION_DOWN.
            case MotionEvent.ACTION_UP:     // first finger lifted

            case MotionEvent.ACTION_POINTER_UP: // second finger lifted

                touchMode = NONE;

                imageMatrix.getValues(values);
                translateX = values[Matrix.MTRANS_X];
                translateY = values[Matrix.MTRANS_Y];
                scale = values[Matrix.MSCALE_X];

                if (!animating)
                    fixBounds();


                break;

            case MotionEvent.ACTION_POINTER_DOWN: // first and second finger down

                // Pinching starts only when the fingers are more than 10 px apart; closer than
                // that the mode stays as it was.
                startDistance = spacing(event);

                if (startDistance > 10f)
                {
                    savedMatrix.set(imageMatrix);
                    computeMidPoint(midPoint, event);
                    touchMode = ZOOM;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG && !animating)
                {
                    imageMatrix.set(savedMatrix);
                    float dx = event.getX() - lastTouch.x; // create the transformation in the matrix of points
                    float dy = event.getY() - lastTouch.y;

                    imageMatrix.postTranslate(dx, dy);
                    imageMatrix.getValues(values);
                    translateX = values[Matrix.MTRANS_X];
                    translateY = values[Matrix.MTRANS_Y];
                    scale=values[Matrix.MSCALE_X];
                }
                else if (touchMode == ZOOM && !animating)
                {

                    float newDistance = spacing(event);

                    if (newDistance > 10f)
                    {
                        imageMatrix.set(savedMatrix);
                        // The factor is relative to the spacing and matrix saved at pinch start:
                        // saved scale 2 with spacing 200 growing to 300 gives 3, while growing to
                        // 900 would give 9, so the matrix is scaled by 8/2 to land on exactly 8.
                        float scaleFactor = newDistance / startDistance;

                        imageMatrix.getValues(values);
                        scale=values[Matrix.MSCALE_X];

                        // clamp the pinch zoom between the minimum and maximum scale
                        if (scale * scaleFactor <= minScale)
                        {
                            imageMatrix.postScale(minScale/scale,minScale/scale,midPoint.x,midPoint.y);
                        }
                        else if (scale * scaleFactor >= maxScale)
                        {
                            imageMatrix.postScale(maxScale/scale,maxScale/scale,midPoint.x,midPoint.y);
                        }
                        else
                            imageMatrix.postScale(scaleFactor,scaleFactor,midPoint.x,midPoint.y);

                        imageMatrix.getValues(values);
                        translateX = values[Matrix.MTRANS_X];
                        translateY = values[Matrix.MTRANS_Y];
                        scale=values[Matrix.MSCALE_X];
                    }
                }
                break;

        }

        invalidate();
        return true; // indicate event was handled
    }

    public void setDefaultScale(int scale)
    {
        defaultScale = scale;
    }

    /**
     * A null bitmap is ignored and the previous one kept. Before layout getWidth and getHeight
     * return 0; onSizeChanged rebuilds the matrix once the size is known.
     */
    public void setImageBitmap(Bitmap bitmap)
    {
        if(bitmap==null)
            return;

        this.bitmap = bitmap;

        viewWidth = getWidth();
        viewHeight=getHeight();

        int bitmapHeight = this.bitmap.getHeight();
        int bitmapWidth = this.bitmap.getWidth();
        int scaledWidthOffset = 0;
        int scaledHeightOffset;

        this.imageMatrix.reset();

        if(defaultScale ==0)
        {

            // Fits the width when the bitmap is wider than the view, otherwise fits the height and
            // centres horizontally: view 1080x1920 and bitmap 600x1200 give scale 1.6, scaled
            // width 960 and offset 60.
            float scale = viewWidth <  bitmapWidth ? (float) viewWidth / bitmapWidth:(float) viewHeight/ bitmapHeight;

            scaledHeightOffset=0;

            if(bitmapWidth>viewWidth)
            {
                int scaledHeight = (int) (bitmapHeight * scale);
                // Fit the width and center the image vertically
                scaledHeightOffset = (viewHeight - scaledHeight) / 2;
                this.imageMatrix.setScale(scale, scale);
                this.imageMatrix.postTranslate(0, scaledHeightOffset);
            }
            else
            {
                int scaledWidth = (int) (bitmapWidth * scale);


                scaledWidthOffset = (viewWidth - scaledWidth) / 2;

                this.imageMatrix.setScale(scale, scale);
                this.imageMatrix.postTranslate(scaledWidthOffset, 0);
            }

            translateX = scaledWidthOffset;
            translateY = scaledHeightOffset;
            this.scale = scale;
            minScale = this.scale;
        }
        else    //original size
        {
            scaledWidthOffset=0;
            scaledHeightOffset=0;

            // Each axis is centred only where the bitmap fits; a bitmap wider than the view starts
            // at its left edge.
            if(bitmapWidth>viewWidth)
            {
                if(bitmapHeight<=viewHeight)
                    scaledHeightOffset = (viewHeight - bitmapHeight)/2;
                this.imageMatrix.postTranslate(0, scaledHeightOffset);
            }
            else
            {
                scaledWidthOffset = (viewWidth- bitmapWidth)/2;
                if(bitmapHeight<=viewHeight)
                    scaledHeightOffset = (viewHeight - bitmapHeight)/2;
                this.imageMatrix.postTranslate(scaledWidthOffset, scaledHeightOffset);
            }
            translateX = scaledWidthOffset;
            translateY = scaledHeightOffset;
            this.scale = 1;
            minScale = this.scale;
        }

        invalidate();
    }

    /**
     * Each run moves 30% of the remaining distance and repeats after 25 ms; once both axes are
     * within 5 px it snaps exactly to the target and clears animating. A distance of 100 shrinks
     * to 70, 49, 34.3 and so on, about 4 after nine steps, so the snap comes on the tenth run.
     */
    private Runnable panRunnable = new Runnable()
    {
        float diffX, diffY;

        @Override
        public void run()
        {
            diffX=targetX-translateX;
            diffY=targetY-translateY;

            if(Math.abs(diffX)<5&&Math.abs(diffY)<5)
            {
                animating=false;
                handler.removeCallbacks(panRunnable);
                float[] values = new float[9];
                imageMatrix.getValues(values);

                scale=values[Matrix.MSCALE_X];
                translateX = values[Matrix.MTRANS_X];
                translateY = values[Matrix.MTRANS_Y];
                diffX=targetX-translateX;
                diffY=targetY-translateY;
                imageMatrix.postTranslate(diffX,diffY);
            }
            else
            {
                float slide = 0.3f;
                animating=true;

                float[] values = new float[9];
                imageMatrix.getValues(values);

                scale=values[Matrix.MSCALE_X];
                translateX = values[Matrix.MTRANS_X];
                translateY = values[Matrix.MTRANS_Y];
                diffX=targetX-translateX;
                diffY=targetY-translateY;
                float fixX=diffX*slide, fixY=diffY*slide;

                imageMatrix.postTranslate(fixX,fixY);
                handler.postDelayed(this,25);

            }
            invalidate();
        }
    };

    /**
     * Multiplies scale by a step about pivotX and pivotY every 15 ms until it is within 5% of
     * targetScale, then snaps and calls fixBounds. Zooming in steps by 1 plus 20% of the remaining
     * ratio, zooming out by 1 plus 50%: from 1 to 8 the step is 2.4, giving 2.4; from 8 to 1 it is
     * 0.5625, giving 4.5.
     */
    private Runnable zoomRunnable = new Runnable() {
        @Override
        public void run() {
            float ratio = (targetScale / scale)-1;
            if (Math.abs(ratio) > 0.05)
            {
                animating = true;

                if(targetScale>scale)
                {
                    zoomStep = 1+(ratio*0.2f);
                    scale *=zoomStep;
                    // A step that would pass the target is undone and zoomStep set to 1, which
                    // leads to the final snap below.
                    if(scale>targetScale)
                    {
                        scale/=zoomStep;
                        zoomStep =1;
                    }
                }
                else
                {
                    zoomStep = 1+(ratio*0.5f);
                    scale *= zoomStep;
                    if(scale<targetScale)
                    {
                        scale/=zoomStep;
                        zoomStep =1;
                    }
                }
                if(zoomStep !=1)
                {
                    imageMatrix.postScale(zoomStep, zoomStep, pivotX, pivotY);
                    handler.postDelayed(this, 15);
                    invalidate();
                    return;
                }
                else
                {
                    animating=false;
                    zoomStep=1;
                    imageMatrix.postScale(targetScale/ scale, targetScale/ scale, pivotX, pivotY);
                }

            }

            else
            {
                animating=false;
                zoomStep=1;
                imageMatrix.postScale(targetScale/ scale, targetScale/ scale, pivotX, pivotY);

            }

            // The snap scaled the matrix to targetScale, so the mirrored field is set to match.
            scale = targetScale;

            handler.removeCallbacks(this);
            invalidate();
            fixBounds();

        }
    };

}
