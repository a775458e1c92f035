package org.sydetro.lib.util.file;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipExtractor
{
	private static final String TAG = "LBFileUtil.zip";

	/**
	 * Checks to see if the ZIP file is valid
	 * @param file
	 * @return boolean
	 */
	private static boolean isValidZip(File file)
	{
		boolean result = false;

		//try to open it with ZipFile
		boolean v_opened = false;
		ZipFile zipfile = null;
		try
		{
			zipfile = new ZipFile(file);
			v_opened = true;
			result = true;
		}
		catch (ZipException e)
		{
			Log.e(TAG, "Exception: ", e);
		}
		catch (IOException e)
		{
			Log.e(TAG, "Exception: ", e);
		}
		finally
		{
			//we have to close the zip, or we will have issues deleting
			if (v_opened && zipfile != null)
			{
				try {zipfile.close();} catch (IOException e) { }
			}
		}

		return result;
	}

	/**
	 * Resolves a zip entry name against the folder it is extracted to
	 * @param p_base folder prefix the entry name is appended to
	 * @param p_name zip entry name
	 * @return the file for the entry
	 * @throws IOException if the entry resolves outside the folder
	 */
	private static File resolveEntry(String p_base, String p_name) throws IOException
	{
		// Canonical paths resolve "..", "." and symbolic links, so an entry such as "../x" is
		// judged by where it really lands.
		String v_basePath = new File(p_base).getCanonicalPath();
		// This is plain string concatenation, so p_base should end with a separator.
		// "/sdcard/books/" + "a/b.txt" gives "/sdcard/books/a/b.txt".
		File v_target = new File(p_base + p_name);
		String v_targetPath = v_target.getCanonicalPath();
		// The trailing separator stops a sibling folder such as "/data/outside" from passing as
		// being inside "/data/out".
		String v_prefix = v_basePath.endsWith(File.separator) ? v_basePath : v_basePath + File.separator;

		// The folder itself is accepted, which covers an entry that resolves to "." or is empty.
		if (!v_targetPath.equals(v_basePath) && !v_targetPath.startsWith(v_prefix))
		{
			throw new IOException("Zip entry outside target folder: " + p_name);
		}

		return v_target;
	}

	@SuppressWarnings("resource")
	public static boolean unpackZipV2(String p_path, String p_zipName)
	{
	    try
	    {
	        ZipFile zipFile = new ZipFile(p_path + p_zipName);

	        Enumeration<?> enu = zipFile.entries();

	        while (enu.hasMoreElements())
	        {
	            ZipEntry zipEntry = (ZipEntry) enu.nextElement();

	            String name = zipEntry.getName();

	            zipEntry.getSize();
	            zipEntry.getCompressedSize();
	            zipEntry.getCrc();

	            File file = new File(name);

	            // Entry names ending in "/" are folders. They are created and never opened for
	            // writing.
	            if (name.endsWith("/"))
	            {
	                resolveEntry(p_path, name).mkdirs();
	                continue;
	            }

	            File target = resolveEntry(p_path, file.toString());

	            // Parent folders are made first, because a zip may list a file before its folder
	            // entry, or have no folder entry at all.
	            File parent = target.getParentFile();

	            if (parent != null)
	            {
	                parent.mkdirs();
	            }

	            InputStream is = zipFile.getInputStream(zipEntry);

	            FileOutputStream fos = new FileOutputStream(target);

	            byte[] bytes = new byte[1024];

	            int length;

	            while ((length = is.read(bytes)) >= 0)
	            {
	                fos.write(bytes, 0, length);
	            }

	            is.close();
	            fos.close();
	        }

	        zipFile.close();
	        return true;

	    }
	    catch (Exception ioe)
	    {
	        Log.e(TAG, String.format("Exception extracting zip %s: ", p_zipName), ioe);
	    }

	    return false;

	}

	public static boolean unpackZip(String p_path, String p_zipname, String p_outFolder)
	{
		InputStream is;
		ZipInputStream zis = null;
		FileOutputStream fout = null;

		// The file is opened once with ZipFile as a check, then streamed with ZipInputStream
		// below.
		if (!ZipExtractor.isValidZip(new File(p_path + p_zipname)))
		{
			Log.e(TAG, String.format("%s is not a valid zip file.", p_zipname));
			return false;
		}

		try
		{
			String filename;
			is = new FileInputStream(p_path + p_zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[64 * 1024];
			int count;

			while ((ze = zis.getNextEntry()) != null)
			{
				filename = ze.getName();

				// need to create directories if not exists, or
				// it will generate an Exception...
				if (ze.isDirectory())
				{
		 			File fmd = resolveEntry(p_outFolder, filename);
					fmd.mkdirs();
					continue;
				}

				// A zip may list a file before its folder entry, or have no folder entry at all.
				File target = resolveEntry(p_outFolder, filename);
				target.getParentFile().mkdirs();
				fout = new FileOutputStream(target);
				// The 64 KiB read buffer also sets the write buffer size.
				BufferedOutputStream bos = new BufferedOutputStream(fout, buffer.length);

				while ((count = zis.read(buffer, 0, buffer.length)) != -1)
				    bos.write(buffer, 0, count);

				bos.flush();
				bos.close();
				fout.close();
	 			zis.closeEntry();
			}

			zis.close();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closes what a failed extraction left open; closing again after success does nothing.
			if (fout != null) try { fout.close(); } catch (IOException e) { }
			if (zis != null) try { zis.close(); } catch (IOException e) { }
		}

		return false;
	}

	public static boolean unpackZip(String p_path, String p_zipname)
    {
	   // The zip is extracted into the folder that holds it.
	   return unpackZip(p_path, p_zipname, p_path);
    }

}
