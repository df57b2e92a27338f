package com.selrefen.ereader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ImageView;

/**
 * The page-flip view of the reading page. Between flips it shows its image (the snapshot of the
 * page). During a flip it draws the old and the new page with a fold running across the screen:
 * forward, the old page folds away to the left and uncovers the new one; backward, the new page
 * unfolds from the left over the old one. Each frame asks the invalidation handler for the next
 * one (message 0) and the last frame tells it the flip is done (message 1).
 */
public class AnimatedImageView extends ImageView {
	private int width;
	private int height;
	private Handler invalidationHandler;
	private Bitmap oldPage;
	private Bitmap newPage;
	private boolean finished = true;
	private boolean forward;
	private long startTime;
	private int duration;
	private int bgColor;
	private final Paint paint = new Paint();

	public AnimatedImageView(Context context, int width, int height) {
		super(context);
		this.width = width;
		this.height = height;
	}

	public void setInvalidationHandler(Handler handler) {
		this.invalidationHandler = handler;
	}

	public void setBitmaps(Bitmap oldPage, Bitmap newPage) {
		this.oldPage = oldPage;
		this.newPage = newPage;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	/** The colour of the back of the turning page. */
	public void setBgColor(int color) {
		this.bgColor = color;
	}

	public void setScreen(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void startForwardFlip(int duration) {
		startFlip(true, duration);
	}

	public void startBackwardFlip(int duration) {
		startFlip(false, duration);
	}

	private void startFlip(boolean forward, int duration) {
		this.forward = forward;
		this.duration = duration;
		startTime = SystemClock.uptimeMillis();
		finished = false;
		invalidationHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (finished || oldPage == null || newPage == null) {
			super.onDraw(canvas);
			return;
		}
		float t = Math.min(1.0F, (SystemClock.uptimeMillis() - startTime) / (float) duration);
		Bitmap under = forward ? newPage : oldPage;
		Bitmap over = forward ? oldPage : newPage;
		// the fold: the right edge of the page on top
		float edge = width * (forward ? 1.0F - t : t);
		canvas.drawBitmap(under, 0, 0, null);
		canvas.save();
		canvas.clipRect(0, 0, edge, height);
		canvas.drawBitmap(over, 0, 0, null);
		canvas.restore();
		// the back of the turning sheet lies left of the fold, its shadow right of it
		float back = Math.min(edge, (width - edge) / 2);
		paint.setShader(null);
		paint.setColor(bgColor);
		canvas.drawRect(edge - back, 0, edge, height, paint);
		paint.setShader(new LinearGradient(edge, 0, edge + 24, 0, 0x55000000, 0, Shader.TileMode.CLAMP));
		canvas.drawRect(edge, 0, edge + 24, height, paint);
		if (t < 1.0F) {
			invalidationHandler.sendEmptyMessage(0);
		} else {
			finished = true;
			invalidationHandler.sendEmptyMessage(1);
		}
	}
}
