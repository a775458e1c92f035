/*
 * Small working replacement for the APK expansion zip library's ZipResourceFile (not served by any
 * registry). It reads the zip's central directory and serves each stored (uncompressed) entry as a
 * slice of the zip file, which is how media players read files out of an expansion file.
 */
package com.google.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ZipResourceFile {

	private static final int K_END_OF_CENTRAL_DIRECTORY = 0x06054b50;
	private static final int K_LOCAL_HEADER_SIZE = 30;

	private final File m_file;
	/** Stored entries by name: { offset of the data in the file, length }. */
	private final Map<String, long[]> m_entries = new HashMap<String, long[]>();

	public ZipResourceFile(String p_zipFileName) throws IOException {
		m_file = new File(p_zipFileName);
		try (RandomAccessFile v_zip = new RandomAccessFile(m_file, "r")) {
			int v_tailSize = (int) Math.min(v_zip.length(), 22 + 0xffff);
			byte[] v_tail = new byte[v_tailSize];
			v_zip.seek(v_zip.length() - v_tailSize);
			v_zip.readFully(v_tail);
			ByteBuffer v_end = ByteBuffer.wrap(v_tail).order(ByteOrder.LITTLE_ENDIAN);
			int v_endPos = v_tailSize - 22;
			while (v_endPos >= 0 && v_end.getInt(v_endPos) != K_END_OF_CENTRAL_DIRECTORY) {
				v_endPos--;
			}
			if (v_endPos < 0) {
				throw new IOException("Not a zip file: " + p_zipFileName);
			}
			int v_count = v_end.getShort(v_endPos + 10) & 0xffff;
			byte[] v_directory = new byte[v_end.getInt(v_endPos + 12)];
			v_zip.seek(v_end.getInt(v_endPos + 16) & 0xffffffffL);
			v_zip.readFully(v_directory);
			ByteBuffer v_entry = ByteBuffer.wrap(v_directory).order(ByteOrder.LITTLE_ENDIAN);
			byte[] v_localHeader = new byte[K_LOCAL_HEADER_SIZE];
			ByteBuffer v_local = ByteBuffer.wrap(v_localHeader).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0, v_pos = 0; i < v_count; i++) {
				int v_nameLength = v_entry.getShort(v_pos + 28) & 0xffff;
				String v_name = new String(v_directory, v_pos + 46, v_nameLength, StandardCharsets.UTF_8);
				if (v_entry.getShort(v_pos + 10) == 0) {
					long v_headerOffset = v_entry.getInt(v_pos + 42) & 0xffffffffL;
					v_zip.seek(v_headerOffset);
					v_zip.readFully(v_localHeader);
					long v_dataOffset = v_headerOffset + K_LOCAL_HEADER_SIZE + (v_local.getShort(26) & 0xffff) + (v_local.getShort(28) & 0xffff);
					m_entries.put(v_name, new long[] { v_dataOffset, v_entry.getInt(v_pos + 20) & 0xffffffffL });
				}
				v_pos += 46 + v_nameLength + (v_entry.getShort(v_pos + 30) & 0xffff) + (v_entry.getShort(v_pos + 32) & 0xffff);
			}
		}
	}

	/**
	 * The stored entry at p_assetPath, or null when the zip holds no stored entry by that name.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String p_assetPath) {
		long[] v_entry = m_entries.get(p_assetPath);
		if (v_entry == null) {
			return null;
		}
		try {
			return new AssetFileDescriptor(ParcelFileDescriptor.open(m_file, ParcelFileDescriptor.MODE_READ_ONLY), v_entry[0], v_entry[1]);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
