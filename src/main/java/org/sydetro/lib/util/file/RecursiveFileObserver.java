package org.sydetro.lib.util.file;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
* This class is a concrete implementation of the abstract FileObserver class.
* It recursively observes all subdirectories in the directory being observed. 
* 
* The events available to watch for are:
* 
* ACCESS
* ATTRIB
* CLOSE_NOWRITE
*  CLOSE_WRITE
*  CREATE
*  DELETE
*  DELETE_SELF
*  MODIFY
*  MOVED_FROM
*  MOVED_TO
*  MOVE_SELF
*  OPEN
*  ALL_EVENTS
* 
* RecursiveFileObserver.CHANGES_ONLY contains:
*      FileObserver.CREATE | FileObserver.DELETE | FileObserver.CLOSE_WRITE | 
*       FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.MOVE_SELF

* Implementation: 
* The path to the directory you would like to observe is passed into the class's constructor
* and kept in mPath.

* In startWatching the flags in combination with the file/directory path are used
* to define a list of SingleFileObservers that match the path and flags, including all subdirectories.
* Each of these then starts watching its designated subdirectory for events that match the flags in mMask.

* onEvent is then used to log each event.
*/ 

public class RecursiveFileObserver extends FileObserver{
	/**
	 * The outer observer is never started itself; it only receives events forwarded from one
	 * SingleFileObserver per folder.
	 */
	List<SingleFileObserver> mObservers;
	String mPath;
	int mMask;
	protected boolean mWatching; // class is created, but not watching

	public static int CHANGES_ONLY = CREATE | DELETE | CLOSE_WRITE | MOVED_FROM | MOVED_TO | MOVE_SELF;

	public RecursiveFileObserver(String path)
	{
		this(path, ALL_EVENTS);
	}

	public RecursiveFileObserver(String path, int mask) {
		super(path, mask);
		mPath = path;
		mMask = mask;
		mWatching = false; // indicates class created, but not watching, call startWatching()
	}

	@Override
	public void startWatching() {

		// once started, prevent from calling startsWatching again before calling 
		// on stopWatching(), since it loses track of the observers to be stopped.
		if (mObservers != null) return;
		mWatching = true;
		mObservers = new ArrayList<SingleFileObserver>();
		Stack<String> stack = new Stack<String>();
		stack.push(mPath);

		// Depth-first walk over the folder tree as it is now; folders created later are not
		// watched. A folder that cannot be listed is still watched, but its contents are not
		// walked.
		while (!stack.isEmpty()) {
			String parent = stack.pop();
			mObservers.add(new SingleFileObserver(parent, mMask));
			File path = new File(parent);
			File[] files = path.listFiles();
			if (files == null) continue;
			for (File f : files) {
				if (f.isDirectory() &&
						!f.getName().equals(".") &&
						!f.getName().equals("..")) {
					stack.push(f.getPath());
				}
			}
		}
		// Watching starts only after the whole tree is collected.
		for (SingleFileObserver sfo : mObservers) {
			sfo.startWatching();
		}
	}

	@Override
	public void stopWatching() {
		// if mObserver is null, we are not watching
		if(mObservers == null) return; 
		mWatching = false;
		for (SingleFileObserver sfo : mObservers) {
			sfo.stopWatching();
		}
		mObservers.clear();
		// Nulling the list is what lets startWatching run again.
		mObservers = null;
	}

	@Override
	public void onEvent(int event, String path) {

		switch (event) {
		case FileObserver.ACCESS:
			Log.i("RecursiveFileObserver", "ACCESS: " + path);
			break;
		case FileObserver.ATTRIB:
			Log.i("RecursiveFileObserver", "ATTRIB: " + path);
			break;
		case FileObserver.CLOSE_NOWRITE:
			Log.i("RecursiveFileObserver", "CLOSE_NOWRITE: " + path);
			break;
		case FileObserver.CLOSE_WRITE:
			Log.i("RecursiveFileObserver", "CLOSE_WRITE: " + path);
			break;
		case FileObserver.CREATE:
			Log.i("RecursiveFileObserver", "CREATE: " + path);
			break;
		case FileObserver.DELETE:
			Log.i("RecursiveFileObserver", "DELETE: " + path);
			break;
		case FileObserver.DELETE_SELF:
			Log.i("RecursiveFileObserver", "DELETE_SELF: " + path);
			break;
		case FileObserver.MODIFY:
			Log.i("RecursiveFileObserver", "MODIFY: " + path);
			break;
		case FileObserver.MOVED_FROM:
			Log.i("RecursiveFileObserver", "MOVED_FROM: " + path);
			break;
		case FileObserver.MOVED_TO:
			Log.i("RecursiveFileObserver", "MOVED_TO: " + path);
			break;
		case FileObserver.MOVE_SELF:
			Log.i("RecursiveFileObserver", "MOVE_SELF: " + path);
			break;
		case FileObserver.OPEN:
			Log.i("RecursiveFileObserver", "OPEN: " + path);
			break;
		default:
			Log.i("RecursiveFileObserver", "DEFAULT(" + event + "): " + path);
			break;
		}

	}

	class SingleFileObserver extends FileObserver {

		String mPath;

		protected boolean mWatching; 


		public SingleFileObserver(String path) {
			this(path, ALL_EVENTS);
			mPath = path;
			mWatching = false;
		}

		public SingleFileObserver(String path, int mask) {
			super(path, mask);
			mPath = path;
			mWatching = false;
		}

		@Override
		public void onEvent(int event, String path) {
			// The event path is relative to this folder, so it is joined to give a path under the
			// root.
			String newPath = mPath + "/" + path;
			// onEvent is called only when mWatching is true 
			if (mWatching) RecursiveFileObserver.this.onEvent(event, newPath);
		}

		@Override
		public void startWatching()
		{
			super.startWatching();
			mWatching = true;
		}

		@Override
		public void stopWatching()
		{
			super.stopWatching();
			mWatching = false;
		}

	}

}
