/*
 * An image view that shows its drawable clipped to a circle. onSizeChanged stores the size, the
 * largest centred radius and that circle's square bounds. onDraw draws the image into an offscreen
 * layer, shrunk slightly, then masks it with a filled circle so only pixels inside remain.
 */
package me.inem.soulsdiary.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class InEmImageView extends AppCompatImageView {

	/**
	 * Only the three-argument constructor stores the context; the other two constructors leave it
	 * null.
	 */
	private Context context;
	private Path circlePath = new Path();
	private Paint paint = new Paint();
	private float width;
	private float height;
	private float radius;
    /**
     * DST_IN keeps existing layer pixels only where the drawn circle is opaque, erasing everything
     * outside it.
     */
    private Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	private RectF rect = new RectF();
	public InEmImageView(Context context) {
		super(context);
	}

	public InEmImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InEmImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		// Example: w=200, h=120 gives radius 60 and rect (40, 0, 160, 120), the square that holds
		// the circle.
		radius = Math.min(width, height) / 2;
		rect.set(width / 2 - radius, height / 2 - radius, width / 2 + radius, height / 2 + radius);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The layer confines the masking to this view's own drawing; restore later composites the
		// masked result onto the real canvas.
		canvas.saveLayer(rect, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		// Example: width 100 gives (100-8)/100 = 0.92. Scaling about the centre then leaves a 4 px
		// margin on each side.
		final float scaledWidth = (width - 8) * 1f / width;
		final float scaledHeight = (height - 8) * 1f / height;
		// shrink the canvas slightly around its centre before drawing the image
		canvas.scale(scaledWidth, scaledHeight, width / 2, height / 2);
		super.onDraw(canvas);
		paint.reset();
		circlePath.reset();
		// The circle is drawn under the same scale as the image, so mask and image shrink
		// together.
		circlePath.addCircle(width / 2, height / 2, radius, Path.Direction.CCW);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setXfermode(xfermode);
		canvas.drawPath(circlePath, paint);
		paint.setXfermode(null);
		canvas.restore();
	}
}
