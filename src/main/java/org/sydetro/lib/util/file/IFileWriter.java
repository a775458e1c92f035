package org.sydetro.lib.util.file;

/**
 * @brief Defines an object that is notified when something has been written to an observed file.
 *
 */
public interface IFileWriter {
	
	/**
	 * @brief Called when an operation has been done on the file path.
	 * @param p_path The file with path on which a change have been done.
	 */
	public void onWriteFinished( String p_path );

}
