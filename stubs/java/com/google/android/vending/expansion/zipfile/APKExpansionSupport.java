/*
 * Small working replacement for the APK expansion zip library (com.google.android.vending.expansion
 * .zipfile, not served by any registry). It finds the main expansion file
 * main.<versionCode>.<package>.obb in the app's OBB folder.
 */
package com.google.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

	/**
	 * The main expansion file's path, or null when it is not there.
	 */
	public static String getAPKExpansionFilePath(Context p_context, int p_mainVersion) {
		File v_file = new File(p_context.getObbDir(), "main." + p_mainVersion + "." + p_context.getPackageName() + ".obb");
		return v_file.isFile() ? v_file.getAbsolutePath() : null;
	}

	/**
	 * A reader of the main expansion file, or null when there is none. Only the main file is read;
	 * the patch version is taken for the caller's sake.
	 */
	public static ZipResourceFile getAPKExpansionZipFile(Context p_context, int p_mainVersion, int p_patchVersion) throws IOException {
		String v_path = getAPKExpansionFilePath(p_context, p_mainVersion);
		return (v_path == null) ? null : new ZipResourceFile(v_path);
	}
}
