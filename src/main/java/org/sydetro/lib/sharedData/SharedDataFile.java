/*
 * Finds or creates a named file at the root of external storage and hands it out for other code to
 * store data in. The work happens once, in the constructor. getFile returns null if storage was
 * not writable or the file could not be created, so callers must check for null.
 */
package org.sydetro.lib.sharedData;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.sydetro.lib.util.file.LBFileUtil;

public class SharedDataFile {
   
   private static final String TAG = "SharedDataFile";
   
   /**
    * Stays null unless init finds or creates the file.
    */
   private File m_storageFile = null;
   private final Context m_context;
   
   public SharedDataFile(Context p_context, String p_fileName) {
      m_context = p_context;
      init(p_fileName);
   }
   
   private void init(String p_fileName) {
      // When storage is not writable, no File is built at all and the field stays null.
      if (LBFileUtil.isExternalStorageWritable()) {
         m_storageFile = new File(Environment.getExternalStorageDirectory(), p_fileName);
         if (!m_storageFile.exists()) {
            try {
               m_storageFile.createNewFile();
            } catch (IOException e) {
               Log.e(TAG, "SharedDataFile::init - Unable to create storage file.");
               // The field is reset to null so getFile cannot return a path that does not exist.
               m_storageFile = null;
            }
         }
         if (m_storageFile != null) {
            m_storageFile.setWritable(true);
         }
      }
   }

   public File getFile() {
      return m_storageFile;
   }

}
