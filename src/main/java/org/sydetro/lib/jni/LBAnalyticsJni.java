/*
 * Sends usage and revenue statistics as JSON messages to an SQS queue and reports the outcome back
 * to native code. Each public send method starts a background-priority thread that runs the
 * matching do-send method. That method builds a parameters object, wraps it with the method name
 * and a millisecond timestamp, and posts it to the queue chosen by getQueueName. It then calls one
 * native callback with the caller's guid, and those callbacks run on that worker thread, not on
 * the GL thread.
 */
package org.sydetro.lib.jni;

import com.amazonaws.util.json.JSONObject;

import org.sydetro.lib.LBHelper;
import org.sydetro.lib.bookshelf.aws.message.SQSClient;

public class LBAnalyticsJni {

	private static final String K_METHOD_SAVE_USER_USAGE_DATA = "save_user_usage_data";
	private static final String K_METHOD_SAVE_USER_REVENUE_DATA = "save_user_revenue_data";

	/**
	 * Debuggable builds post to the development queue, so test traffic stays apart from the
	 * release queue.
	 */
	public static String getQueueName()
	{
		String v_queueName = "STATISTICS_QUEUE";
		if(LBHelper.isDebuggable()) v_queueName = "STATISTICS_QUEUE_DEVELOPMENT";
		return v_queueName;
	}

	public static void sendUserUsageData(final String p_date, final int p_daysSinceFirstAccess, final int p_accessedDaysInMonth,
			final String p_guid) {
		// Obtains the shared client on the calling thread before the worker starts, so whatever
		// sharedInstance does runs there before any message is built.
		SQSClient.sharedInstance();
		new Thread(new Runnable() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				doSendUserUsageData(p_date, p_daysSinceFirstAccess, p_accessedDaysInMonth, p_guid);
			}
		}).start();
	}

	public static void doSendUserUsageData(final String p_date, final int p_daysSinceFirstAccess, final int p_accessedDaysInMonth,
			final String p_guid) {

		// Any exception, from building the JSON or from sendMessage, skips the success callback
		// and reports an error for the same guid; success is reported only after sendMessage
		// returns normally.
		try {
			// Build parameters:
			final JSONObject v_parameters = new JSONObject();
			v_parameters.put("daysSinceFirstAccess", p_daysSinceFirstAccess);
			v_parameters.put("accessedDaysInMonth", p_accessedDaysInMonth);
			v_parameters.put("date", p_date);
			v_parameters.put("OS", "1");// 1 = Android

			// Build SQS message:
			final JSONObject v_msg = new JSONObject();
			v_msg.put("method", K_METHOD_SAVE_USER_USAGE_DATA);
			v_msg.put("parameters", v_parameters);
			v_msg.put("timestamp", System.currentTimeMillis());
			
			// Send SQS message:
			SQSClient.sharedInstance().sendMessage(getQueueName(), v_msg.toString());
			
			callbackSuccessfullySentUserUsageData(p_guid);
		} catch (final Exception e) {
			e.printStackTrace();
			callbackOnErrorContactingServer(p_guid);
		}
	}

	/**
	 * Same flow as sendUserUsageData; the guid lets native code match the later callback to this
	 * request.
	 */
	public static void sendUserRevenueData(final String p_date, final float p_revenue, final boolean p_newUser, final boolean p_newPaidUser,
			final String p_guid) {
		SQSClient.sharedInstance();
		new Thread(new Runnable() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				doSendUserRevenueData(p_date, p_revenue, p_newUser, p_newPaidUser, p_guid);
			}
		}).start();
	}

	public static void doSendUserRevenueData(final String p_date, final float p_revenue, final boolean p_newUser, final boolean p_newPaidUser,
			final String p_guid) {
		try {
			// Build parameters:
			final JSONObject v_parameters = new JSONObject();
			v_parameters.put("revenue", p_revenue);
			v_parameters.put("newUser", p_newUser);
			v_parameters.put("newPaidUser", p_newPaidUser);
			v_parameters.put("date", p_date);
			v_parameters.put("OS", "1");// 1 = Android

			// Build SQS message:
			final JSONObject v_msg = new JSONObject();
			v_msg.put("method", K_METHOD_SAVE_USER_REVENUE_DATA);
			v_msg.put("parameters", v_parameters);
			v_msg.put("timestamp", System.currentTimeMillis());
			
			// Send SQS message:
			SQSClient.sharedInstance().sendMessage(getQueueName(), v_msg.toString());
			
			callbackSuccessfullySentUserRevenueData(p_guid);
		} catch (final Exception e) {
			e.printStackTrace();
			callbackOnErrorContactingServer(p_guid);
		}
	}

	public native static void callbackSuccessfullySentUserUsageData(String p_guid);

	public native static void callbackSuccessfullySentUserRevenueData(String p_guid);

	public native static void callbackOnErrorContactingServer(String p_guid);
}
