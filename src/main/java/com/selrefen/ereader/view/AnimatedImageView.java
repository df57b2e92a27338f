package com.selrefen.ereader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

/**
 * Placeholder for the page-flip view, which the issue "Reading a book" writes.
 */
public class AnimatedImageView extends ImageView {

	public AnimatedImageView(Context context, int width, int height) {
		super(context);
		throw new UnsupportedOperationException("Reading a book");
	}

	public void setInvalidationHandler(Handler handler) {
		throw new UnsupportedOperationException("Reading a book");
	}

	public void setBitmaps(Bitmap oldPage, Bitmap newPage) {
		throw new UnsupportedOperationException("Reading a book");
	}

	public void setFinished(boolean finished) {
		throw new UnsupportedOperationException("Reading a book");
	}

	public void setBgColor(int color) {
		throw new UnsupportedOperationException("Reading a book");
	}

	public void setScreen(int width, int height) {
		throw new UnsupportedOperationException("Reading a book");
	}

	public void startForwardFlip(int duration) {
		throw new UnsupportedOperationException("Reading a book");
	}

	public void startBackwardFlip(int duration) {
		throw new UnsupportedOperationException("Reading a book");
	}
}
