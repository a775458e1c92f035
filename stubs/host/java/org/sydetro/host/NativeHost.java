/*
 * Stand-in for the native half of the app (the game engine and the game's C++ code), which is not
 * part of this project. NativeShadows routes every native method of org.sydetro.lib here: each call
 * is recorded (class, method, arguments, thread) in call order and printed.
 */
package org.sydetro.host;

import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class NativeHost {

	public static final class Call {
		public final String cls;
		public final String method;
		public final Object[] args;
		public final String thread;

		Call(String p_cls, String p_method, Object[] p_args) {
			cls = p_cls;
			method = p_method;
			args = p_args;
			thread = Thread.currentThread().getName();
		}

		public Object arg(int p_index) {
			return args[p_index];
		}

		@Override
		public String toString() {
			StringBuilder v_text = new StringBuilder(cls).append('.').append(method).append('(');
			for (int i = 0; i < args.length; i++) {
				Object v_arg = args[i];
				v_text.append(i == 0 ? "" : ", ").append(v_arg instanceof byte[] ? "bytes:" + new String((byte[]) v_arg, StandardCharsets.UTF_8)
					: v_arg instanceof Object[] ? Arrays.deepToString((Object[]) v_arg) : String.valueOf(v_arg));
			}
			return v_text.append(") on ").append(thread).toString();
		}
	}

	private static final List<Call> s_calls = new ArrayList<Call>();

	/** What the engine answers to LBHelper.nativeGetResourcePath: its resources sit at the asset root. */
	public static String s_resourcePath = "";

	static synchronized void record(Class<?> p_class, String p_method, Object... p_args) {
		Call v_call = new Call(p_class.getSimpleName(), p_method, p_args);
		s_calls.add(v_call);
		System.out.println("[native] " + v_call);
		NativeHost.class.notifyAll();
	}

	public static synchronized List<Call> calls() {
		return new ArrayList<Call>(s_calls);
	}

	public static synchronized List<Call> calls(String p_method) {
		List<Call> v_found = new ArrayList<Call>();
		for (Call v_call : s_calls) {
			if (v_call.method.equals(p_method)) {
				v_found.add(v_call);
			}
		}
		return v_found;
	}

	public static synchronized void clear() {
		s_calls.clear();
	}

	/**
	 * Waits up to p_timeoutMs for the first recorded call of p_method and returns it, or null.
	 */
	public static Call await(String p_method, long p_timeoutMs) throws InterruptedException {
		List<Call> v_found = await(p_method, 1, p_timeoutMs);
		return v_found.isEmpty() ? null : v_found.get(0);
	}

	/**
	 * Waits up to p_timeoutMs until p_count calls of p_method are recorded and returns all of them
	 * (fewer on timeout). On the main thread it runs the main looper meanwhile, so work posted there
	 * goes on.
	 */
	public static List<Call> await(String p_method, int p_count, long p_timeoutMs) throws InterruptedException {
		long v_end = System.currentTimeMillis() + p_timeoutMs;
		boolean v_onMain = Looper.myLooper() == Looper.getMainLooper();
		while (true) {
			if (v_onMain) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			synchronized (NativeHost.class) {
				List<Call> v_found = calls(p_method);
				long v_left = v_end - System.currentTimeMillis();
				if (v_found.size() >= p_count || v_left <= 0) {
					return v_found;
				}
				NativeHost.class.wait(v_onMain ? Math.min(v_left, 10) : v_left);
			}
		}
	}

	/**
	 * Calls a static method of p_class, private ones too, by name and argument count, as native
	 * code calls into Java.
	 */
	public static Object callStatic(Class<?> p_class, String p_name, Object... p_args) throws Exception {
		for (Method v_method : p_class.getDeclaredMethods()) {
			if (v_method.getName().equals(p_name) && v_method.getParameterCount() == p_args.length) {
				v_method.setAccessible(true);
				return v_method.invoke(null, p_args);
			}
		}
		throw new NoSuchMethodException(p_name);
	}
}
