/*
 * Draws a volume graphic, cut by a mask, rotated by a settable angle and scaled to the view's
 * width. setAngle stores the angle and triggers a redraw, and onSizeChanged supplies the width
 * that onDraw scales by.
 */
package au.com.evrevio.tanpurastudio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class VolumeMeter extends View {

	//Bitmap composition
	private Bitmap volumeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.volume);
	private Bitmap playbarEmptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.playbar_empty);
	private Bitmap volumeMaskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.volumemask);

	private int reserved1 = 0, reserved2 = 0;
	
	private final Paint maskPaint = new Paint();
	private final Paint overlayPaint = new Paint();

	private float angle = 0.0f;
	
	private float bitmapWidth = 0.0f;
	private float viewWidth = 1.0f;
	private float viewHeight = 1.0f;
	public VolumeMeter(Context context, AttributeSet attrs ) {
		super(context,attrs);

		//Mask paint cuts out, overlay paint draws behind what is already there
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

		bitmapWidth = volumeBitmap.getWidth();
	}

	@Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        // Scaling by view width over bitmap width makes the bitmaps span the view: a 300 px view
        // and a 150 px bitmap give scale 2.
        float scale = viewWidth/bitmapWidth;
        canvas.scale(scale, scale);
      
        Matrix rotationMatrix = new Matrix();
        // setRotate takes degrees; the pivot uses bitmapWidth on both axes, which is the centre of
        // a square bitmap.
        rotationMatrix.setRotate(angle,bitmapWidth/2.0f,bitmapWidth/2.0f);
        
        
        
        // Order matters: the mask goes down first, then each DST_OVER draw lands behind earlier
        // ones, so the empty bar ends up in front of the volume bitmap.
        canvas.drawBitmap(volumeMaskBitmap, 0, 0, maskPaint);
        canvas.drawBitmap(playbarEmptyBitmap, rotationMatrix, overlayPaint);
        canvas.drawBitmap(volumeBitmap, rotationMatrix, overlayPaint);
        canvas.restore();
    }
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
    }

	/**
	 * invalidate must run on the UI thread; each call schedules a redraw with the new angle.
	 */
	public void setAngle(float angle) {
		this.angle = angle;
		invalidate();
	}
     
    
}
