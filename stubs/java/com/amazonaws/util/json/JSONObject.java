/*
 * Stand-in for com.amazonaws.util.json.JSONObject of the AWS Android SDK's 2.1 line, which the
 * 2.2.22 SDK used here no longer ships. It hands the work on to org.json.JSONObject, which has the
 * members LBAnalyticsJni calls (put, toString).
 */
package com.amazonaws.util.json;

public class JSONObject extends org.json.JSONObject {
}
