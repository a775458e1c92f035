/*
 * Generic web service task: subclasses set m_url and may set m_method, and getParameterMap turns
 * the task's arguments into request headers. doInBackground sends the request through
 * WebServiceController and passes itself along, so doRequest can call onServerError on failure.
 */
package org.sydetro.lib.bookshelf.aws.web;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebServiceTask extends WebServiceDBTask
{
    protected httpMethod    m_method    = httpMethod.POST;
    protected String        m_url;
    /**
     * Uses the runtime subclass's simple name in log messages.
     */
    protected String        m_name      = this.getClass().getSimpleName();

    /**
     * The returned map is sent as header parameters, not as a body.
     */
    protected abstract Map<String, String> getParameterMap(String... p_args);
    
    /**
     * Does nothing by default; doRequest calls it on the background thread when the response is
     * empty or reports 404 or 500.
     */
    protected void onServerError()
    {}

    @Override
    protected JSONObject doInBackground(String... p_args)
	{
        String      v_jsonStr;
        JSONObject  v_object;

        // The body map is always null, so parameters reach the server only through headers.
        if (m_method == httpMethod.POST)
        {
            v_jsonStr = WebServiceController.post(m_url, getParameterMap(p_args), null, this);
        }
        else
        {
            v_jsonStr = WebServiceController.get(m_url, getParameterMap(p_args), null, this);
        }
        
        try
        {
            v_object = new JSONObject(v_jsonStr);
        }
        catch (JSONException e)
        {
            Log.d("DBInterface.WebServiceTask", "Failed to execute: " + m_name);
            // An unparseable or empty response yields a null result, which onPostExecute still
            // passes to the caller.
            v_object = null;
        }
        
        return v_object;
	}
    
    /**
     * Builds the JSON text {"success":false}.
     */
    protected String getFailureResponse()
    {
        JSONObject v_json = new JSONObject();
        
        try
        {
            v_json.put("success", false);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return v_json.toString();
    }
}
