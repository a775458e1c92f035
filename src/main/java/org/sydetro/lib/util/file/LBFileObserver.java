/*
 * Forwards each observed file event to an IFileWriter, always passing the constructor's path
 * instead of the event's own path.
 */
package org.sydetro.lib.util.file;

import android.os.FileObserver;

public class LBFileObserver extends FileObserver {
	
	private final IFileWriter m_fileWriter;
	private final String m_path;
	
	/**
	 * The mask chooses which events reach onEvent.
	 */
	public LBFileObserver(String path, int mask, IFileWriter p_fileWriter ) {
		super(path, mask);
		m_fileWriter = p_fileWriter;
		m_path=path;
	}

	@Override
	public void onEvent(int event, String path) {		
		m_fileWriter.onWriteFinished(m_path);
	}
	
}
