/*
 * Points the inherited preferences store at a file from SharedDataFile, using either the
 * ".sharedData" default name or a name the caller gives. One init overload must run before the
 * store is used.
 */
package org.sydetro.lib.sharedData;

import android.content.Context;

import org.sydetro.lib.bookshelf.user.BasePreferencesController;
import org.sydetro.lib.persistence.FileStoragePersistence;

public class SharedDataInterface extends BasePreferencesController {   
   
   public void init(Context p_context) {
      m_prefs = new FileStoragePersistence(new SharedDataFile(p_context, ".sharedData").getFile());
   }
   
   public void init(Context p_context, String p_fileName) {
      m_prefs = new FileStoragePersistence(new SharedDataFile(p_context, p_fileName).getFile());
   }
}
