package org.sydetro.lib.util.inAppPurchase;

/**
 * Outcome of an IabHelper operation: a billing response code (0 is success, negative codes are the
 * helper's own) and a message.
 */
public class IabResult
{
    private final int    m_response;
    private final String m_message;

    public IabResult(int p_response, String p_message) {
        m_response = p_response;
        m_message = p_message;
    }

    public int getResponse() {
        return m_response;
    }

    public boolean isSuccess() {
        return m_response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + m_message + " (response: " + m_response + ")";
    }
}
