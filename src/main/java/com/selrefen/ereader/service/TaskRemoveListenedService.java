package com.selrefen.ereader.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while a book is open: the reading page starts it on resume and stops it on destroy. When
 * the user removes the app's task from the recent apps, the service stops itself.
 */
public class TaskRemoveListenedService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		stopSelf();
	}
}
