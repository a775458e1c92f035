/*
 * Exposes user-account calls (login, password reset and change, two sign-up forms, book sync).
 * Each call starts a WebServiceTask subclass with positional string arguments. Each task names its
 * service path through m_url and turns those positions into named request fields in
 * getParameterMap; the JSON reply then reaches onPostExecute, which reports to native code through
 * WSUserControllerJni. Every handler sorts the reply the same way: a null reply fails with an
 * empty message, an unsuccessful one fails with the server's message or an empty string, and only
 * a success may pass data on. Argument order at each call site must match the indices its
 * getParameterMap reads.
 */
package org.sydetro.lib.bookshelf.aws.web;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sydetro.lib.jni.WSUserControllerJni;
import org.sydetro.lib.util.aws.JSONUtils;

public class WebUserController extends WebServiceController
{
	private static final String TAG = "WebService.User";
	
	private static final String K_PATH_LOGIN_VALIDATION = "user/loginValidation";
	private static final String K_PATH_FORGOT_PASSWORD = "user/forgotYourPassword";
	private static final String K_PATH_REGISTER_USER = "user/register";
	private static final String K_PATH_REGISTER_USER_SIMPLIFIED = "user/simplifiedRegister";
	private static final String K_PATH_CHANGE_PASSWORD = "user/changePassword";
	private static final String K_PATH_SYNC_BOOKS = "user/syncBooks";
	
	public static void login(String p_email, String p_password, String p_language)
	{
		LoginTask v_task = new LoginTask();
		v_task.execute(p_email, p_password, p_language);
	}
	
	public static void forgotPassword(String p_email, String p_language)
	{
		ForgotPasswordTask v_task = new ForgotPasswordTask();
		v_task.execute(p_email, p_language);
	}
	
	public static void registerUserSimplified(String name, String email, String lastName, String p_sendEmails, String p_birthYear, String p_language)
	{
		RegisterUserSimplifiedTask v_task = new RegisterUserSimplifiedTask();
		// The email goes second here, and RegisterUserSimplifiedTask reads it from index 1; name
		// is sent as firstName.
		v_task.execute(name, email, lastName, p_sendEmails, p_birthYear, p_language);
	}
	
	public static void registerUser(String name, String email, String password, String passwordConfirmation, String birthday, String birthmonth, String birthyear, String sendEmails, String p_language, String p_appLanguage)
	{
		RegisterUserTask v_task = new RegisterUserTask();
		// These ten values are positional, and their order must match indices 0 to 9 in
		// RegisterUserTask.getParameterMap.
		v_task.execute(name, email, password, passwordConfirmation, birthday, birthmonth, birthyear, sendEmails, p_language, p_appLanguage);
	}
	
	public static void changePassword(String p_email, String p_password, String p_newPassword, String p_confirmPassword, String p_language)
	{
		ChangePasswordTask v_task = new ChangePasswordTask();
		v_task.execute(p_email, p_password, p_newPassword, p_confirmPassword, p_language);
	}
	
	public static void syncBooks(String p_email, String p_language)
	{
		SyncBooksTask v_task = new SyncBooksTask();
		v_task.execute(p_email, p_language);
	}
	
	private static class LoginTask extends WebServiceTask
	{
		/**
		 * The email is held on the task because nativeLoginSuccess needs it, and the reply is
		 * never read for it.
		 */
		private String m_email;
		
		public LoginTask()
		{
			super();
			m_url = K_PATH_LOGIN_VALIDATION;
			m_email = "";
		}

		@Override
		protected Map<String, String> getParameterMap(String... p_params)
		{
			// The field is set here, before the reply is handled, so that onPostExecute can report
			// which address logged in.
			m_email = p_params[0];
			Map<String, String> v_ret = new HashMap<String, String>(3);
			v_ret.put("email", m_email);
			v_ret.put("password", p_params[1]);
			v_ret.put("language", p_params[2]);
			
			return v_ret;
		}
		
		protected void onPostExecute(JSONObject result)
		{
			if (result == null)
			{
				WSUserControllerJni.nativeLoginFail("");
			}
			
			else if (JSONUtils.getSuccess(result))
			{
				// A successful reply with no content object is still reported as a login failure
				// with an empty message.
				JSONObject data = result.optJSONObject("content");
				if (data != null)
				{
					JSONArray products = data.optJSONArray("products");
					String strProducts = "";
					if (products != null) {
						// Without a products array the native side gets an empty string; otherwise
						// JSONUtils flattens the array into a single string.
						strProducts = JSONUtils.jsonArray2String(products);
					}
					// optBoolean gives false when valid is absent or cannot be read as a boolean,
					// so the user is then reported without a valid subscription.
					boolean validSubscription = data.optBoolean("valid");
					
					WSUserControllerJni.nativeLoginSuccess(m_email, strProducts, validSubscription);
				}
				else
				{
					WSUserControllerJni.nativeLoginFail("");
				}
			}
			
			else
			{
				// The empty default keeps a null message from reaching the native call when the
				// server sends none.
				String message = result.optString("message", "");
				WSUserControllerJni.nativeLoginFail(message);
			}
		}
	}
	
	private static class ForgotPasswordTask extends WebServiceTask
	{			
		public ForgotPasswordTask()
		{
			super();
			m_url = K_PATH_FORGOT_PASSWORD;
		}

		@Override
		protected Map<String, String> getParameterMap(String... p_params)
		{	
			Map<String, String> v_ret = new HashMap<String, String>(2);
			v_ret.put("email", p_params[0]);
			v_ret.put("language", p_params[1]);
			
			return v_ret;
		}
		
		protected void onPostExecute(JSONObject result)
		{
			if (result == null)
			{
				WSUserControllerJni.nativeForgotPasswordFail("");
			}
			
			else if (JSONUtils.getSuccess(result))
			{
				// On success no payload is read; only the success flag decides the outcome.
				WSUserControllerJni.nativeForgotPasswordSuccess();
			}
			
			else
			{
				String v_message = result.optString("message", ""); 
				WSUserControllerJni.nativeForgotPasswordFail(v_message);
			}
		}
	}
	
	private static class RegisterUserSimplifiedTask extends WebServiceTask
	{
		/**
		 * This stays null until getParameterMap runs, and onPostExecute passes it to
		 * nativeRegisterUserSuccess.
		 */
		private String m_email;
		
		public RegisterUserSimplifiedTask()
		{
			super();
			m_url = K_PATH_REGISTER_USER_SIMPLIFIED;
		}

		@Override
		protected Map<String, String> getParameterMap(String... p_params)
		{
			// Index 1 is the email because registerUserSimplified passes name, email and lastName
			// in that order.
			m_email = p_params[1];
			
			Map<String, String> v_ret = new HashMap<String, String>(5);
			v_ret.put("firstName", p_params[0]);
			v_ret.put("email", m_email);
			v_ret.put("lastName", p_params[2]);
			v_ret.put("sendEmails", p_params[3]);
			v_ret.put("birthYear", p_params[4]);
			v_ret.put("language", p_params[5]);
			
			return v_ret;
		}
		
		protected void onPostExecute(JSONObject result)
		{
			if (result == null)
			{
				WSUserControllerJni.nativeRegisterUserFail("");
			}
			
			else if (JSONUtils.getSuccess(result))
			{
				JSONObject data = result.optJSONObject("content");
				if (data != null)
				{
					// Only the presence of content is checked; its fields are not read, and the
					// email reported is the one that was sent.
					WSUserControllerJni.nativeRegisterUserSuccess(m_email);
				}
				else
				{
					WSUserControllerJni.nativeRegisterUserFail("");
				}
			}
			
			else
			{
				String v_message = result.optString("message", ""); 
				WSUserControllerJni.nativeRegisterUserFail(v_message);
			}
		}
	}

	private static class RegisterUserTask extends WebServiceTask
	{
		private String m_email;
		
		public RegisterUserTask()
		{
			super();
			m_url = K_PATH_REGISTER_USER;
		}

		@Override
		protected Map<String, String> getParameterMap(String... p_params)
		{
			// As in the simplified form, index 1 is the email and is saved for the success
			// callback.
			m_email = p_params[1];
			
			Map<String, String> v_ret = new HashMap<String, String>(10);
			v_ret.put("name", p_params[0]);
			v_ret.put("email", m_email);
			v_ret.put("password", p_params[2]);
			v_ret.put("passwordConfirmation", p_params[3]);
			v_ret.put("birthday", p_params[4]);
			v_ret.put("birthmonth", p_params[5]);
			v_ret.put("birthyear", p_params[6]);
			v_ret.put("sendEmails", p_params[7]);
			v_ret.put("language", p_params[8]);
			// language and appLanguage are separate fields, taken from the last two positions.
			v_ret.put("appLanguage", p_params[9]);
			
			return v_ret;
		}
		
		protected void onPostExecute(JSONObject result)
		{
			if (result == null)
			{
				WSUserControllerJni.nativeRegisterUserFail("");
			}
			
			else if (JSONUtils.getSuccess(result))
			{
				JSONObject data = result.optJSONObject("content");
				if (data != null)
				{
					WSUserControllerJni.nativeRegisterUserSuccess(m_email);
				}
				else
				{
					WSUserControllerJni.nativeRegisterUserFail("");
				}
			}
			
			else
			{
				String v_message = result.optString("message", ""); 
				WSUserControllerJni.nativeRegisterUserFail(v_message);
			}
		}
	}
	
	private static class ChangePasswordTask extends WebServiceTask
	{
		public ChangePasswordTask()
		{
			super();
			m_url = K_PATH_CHANGE_PASSWORD;
		}

		@Override
		protected Map<String, String> getParameterMap(String... p_params)
		{
			Map<String, String> v_ret = new HashMap<String, String>(5);
			v_ret.put("email", p_params[0]);
			v_ret.put("password", p_params[1]);
			v_ret.put("newPassword", p_params[2]);
			v_ret.put("confirmPassword", p_params[3]);
			v_ret.put("language", p_params[4]);
			
			return v_ret;
		}
		
		protected void onPostExecute(JSONObject result)
		{
			if (result == null)
			{
				WSUserControllerJni.nativeChangePasswordFail("");
			}
			
			else if (JSONUtils.getSuccess(result))
			{
				// A successful change carries no data to the native side.
				WSUserControllerJni.nativeChangePasswordSuccess();
			}
			
			else
			{
				String v_message = result.optString("message", "");
				WSUserControllerJni.nativeChangePasswordFail(v_message);
			}
		}
	}
	
	private static class SyncBooksTask extends WebServiceTask
	{			
		public SyncBooksTask()
		{
			super();
			m_url = K_PATH_SYNC_BOOKS;
		}

		@Override
		protected Map<String, String> getParameterMap(String... p_params)
		{	
			Map<String, String> v_ret = new HashMap<String, String>(2);
			v_ret.put("email", p_params[0]);
			v_ret.put("language", p_params[1]);
			
			return v_ret;
		}
		
		protected void onPostExecute(JSONObject result)
		{
			if (result == null) {
				WSUserControllerJni.nativeSyncBooksFail("");
			}
			
			else if (JSONUtils.getSuccess(result))
			{
				JSONObject data = result.optJSONObject("content");
				if (data != null)
				{
					JSONArray products = data.optJSONArray("products");
					String strProducts = "";
					if (products != null) {
						// The products are flattened the same way as in login, but sync reads no
						// subscription flag.
						strProducts = JSONUtils.jsonArray2String(products);
					}
					WSUserControllerJni.nativeSyncBooksSuccess(strProducts);
				}
				else {
					// A success with no content object is reported as a sync failure with an empty
					// message.
					WSUserControllerJni.nativeSyncBooksFail("");
				}
			}

			
			else
			{
				String v_message = result.optString("message", ""); 
				WSUserControllerJni.nativeSyncBooksFail(v_message);
			}
		}
	}
}
