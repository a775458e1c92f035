/*
 * Base AsyncTask for the web service tasks: it takes string arguments, produces a JSONObject, and
 * when done passes the result to an optional IDBWSCaller. m_bypassCache lets subclasses skip
 * writing their result to the cache.
 */
package org.sydetro.lib.bookshelf.aws.web;

import android.os.AsyncTask;

import org.json.JSONObject;
import org.sydetro.lib.bookshelf.aws.IDBWSCaller;

public abstract class WebServiceDBTask extends AsyncTask<String, Void, JSONObject>
{
    /**
     * Chooses whether WebServiceTask sends its request as a POST or a GET.
     */
    protected enum httpMethod
    {
        POST, 
        GET
    }

    protected IDBWSCaller   m_dbwsCaller;
    /**
     * Subclasses check this before caching, as GetSubscriptionListTask does; getItemVersion sets
     * it to true for version-only lookups.
     */
    protected boolean       m_bypassCache   = false;
    
    public boolean getBypassCache()
    {
        return m_bypassCache;
    }

    public void setBypassCache(boolean p_byPassCache)
    {
        m_bypassCache = p_byPassCache;
    }
    
    /**
     * Runs on the main thread after doInBackground; the result, possibly null, goes to
     * m_dbwsCaller only when one was assigned.
     */
    @Override
    protected void onPostExecute(JSONObject result)
    {
        super.onPostExecute(result);
        
        if (m_dbwsCaller != null)
        {
            m_dbwsCaller.callbackWS(result);
        }
    }
}
