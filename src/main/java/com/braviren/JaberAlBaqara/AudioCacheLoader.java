/*
 * An IntentService that loads an AudioCacheMap on a worker thread for the file named in the
 * FILENAME extra, registers it with AudioCacheService, and reports the outcome as a local
 * broadcast: LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. A CANCEL action arriving in
 * onStartCommand, or the service being destroyed, sets the current CancelSignal that the load
 * checks. The field cs is therefore shared between the main thread and the worker.
 */
package com.braviren.JaberAlBaqara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
	private LocalBroadcastManager broadcastManager;
	private CancelSignal cs;

	public AudioCacheLoader(){
		super("AudioCacheLoader");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
		if(cs != null){
			cs.cancel();
			cs = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		String filename = intent.getStringExtra("com.example.recitation.extra.FILENAME");

		// A missing or empty filename skips loading and ends in the ERROR broadcast below.
		if(filename != null && filename.length() > 0){
			// Read through this local: onDestroy clears cs while the load may still be running.
			CancelSignal signal = cs = new CancelFlag();

			try {
				AudioCacheMap result = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				result.load(this, filename, signal);

				// This is checked after load returns, so a cancelled map is dropped rather than
				// registered.
				if(signal.isCancelled()){
					Intent newIntent = new Intent();
					newIntent.setAction("com.example.recitation.AudioCacheLoader.broadcast.CANCELLED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if(intent != null)
						newIntent.putExtras(intent.getExtras());
					newIntent.putExtra("com.example.recitation.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(newIntent);
					return;
				}

				// The map is registered before LOADED is sent, so receivers can already look it up
				// by filename.
				AudioCacheService.registerMap(filename, result);
				Intent newIntent = new Intent();
				newIntent.setAction("com.example.recitation.AudioCacheLoader.broadcast.LOADED");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if(intent != null)
					newIntent.putExtras(intent.getExtras());
				broadcastManager.sendBroadcast(newIntent);
				return;
			} catch(FileNotFoundException fnfe){
				Intent newIntent = new Intent();
				newIntent.setAction("com.example.recitation.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if(intent != null)
					newIntent.putExtras(intent.getExtras());
				broadcastManager.sendBroadcast(newIntent);
				return;
			} catch(IOException ioe){
				ioe.printStackTrace();
			}
		}
		
		Intent newIntent = new Intent();
		newIntent.setAction("com.example.recitation.AudioCacheLoader.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null)
			newIntent.putExtras(intent);

		broadcastManager.sendBroadcast(newIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent != null){
			String action = intent.getAction();
			
			if(action != null){
				// Handled in onStartCommand because onHandleIntent runs requests one at a time on
				// a worker thread, so a cancel queued there would wait behind the load it should
				// stop. It is not queued.
				if(action.equals("com.example.recitation.AudioCacheLoader.action.CANCEL")){
					if(cs != null)
						cs.cancel();
					// stopSelf() with no start id ends the service even if other requests are
					// queued, and onDestroy then runs.
					stopSelf();
					return START_NOT_STICKY;
				}
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
