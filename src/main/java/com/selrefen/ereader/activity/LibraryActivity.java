package com.selrefen.ereader.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selrefen.ereader.util.SlideView;

/**
 * Placeholder for the library screen, which the issue "Library screen" writes.
 */
public class LibraryActivity extends Activity implements SlideView.OnSlideListener {

	/** A running book download, kept in the application's extras under its product code. */
	public class DownloadTask {

		public void attachView(View view) {
			throw new UnsupportedOperationException("Library screen");
		}

		public void setStatusView(ImageView statusView) {
			throw new UnsupportedOperationException("Library screen");
		}

		public void setProgressBar(ProgressBar progressBar) {
			throw new UnsupportedOperationException("Library screen");
		}

		public void updateProgress() {
			throw new UnsupportedOperationException("Library screen");
		}
	}
}
