/*
 * Callback contract: an implementer receives a JSONObject through callbackWS.
 */
package org.sydetro.lib.bookshelf.aws;

import org.json.JSONObject;

public interface IDBWSCaller {
    void callbackWS(JSONObject o);
}
