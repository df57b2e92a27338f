package com.selrefen.ereader.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder for the service that runs while a book is open, which the issue "Reading a book"
 * writes.
 */
public class TaskRemoveListenedService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Reading a book");
	}
}
