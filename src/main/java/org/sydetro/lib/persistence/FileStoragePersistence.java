/*
 * Key-value persistence backed by one file that holds a single string. Keys are ignored, so every
 * key reads and writes the same file contents. Reads return the whole file, writes replace it, and
 * clearing writes an empty string. The boolean and int accessors are not overridden here, so they
 * fall back to the base class defaults.
 */
package org.sydetro.lib.persistence;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class FileStoragePersistence extends BaseKeyValuePairPersistence
{
    private static final String TAG = "FileStoragePersistence";
    /**
     * May be null; both read and write catch the resulting NullPointerException and log it.
     */
    private final File m_file;

    public FileStoragePersistence(File p_file)
    {
        m_file = p_file;
    }

    @Override
    public String getStringForKey(String p_key) {
        return getStringForKey(p_key, null);
    }

    /**
     * Lines are joined without separators, and readLine drops the line break that setStringForKey
     * writes, so a stored "abc" reads back as "abc". A null file, a missing file or a read error
     * returns "" rather than p_default.
     */
    @Override
    public String getStringForKey(String p_key, String p_default)
    {
        FileReader v_fileReader;
        BufferedReader v_bufReader;
        StringBuilder v_strBuilder = new StringBuilder();
        String input;

        try
        {
            v_fileReader = new FileReader(m_file);
            v_bufReader = new BufferedReader(v_fileReader);

            while((input = v_bufReader.readLine()) != null)
            {
                v_strBuilder.append(input);
            }
            v_fileReader.close();
        }
        catch(NullPointerException v_ne)
        {
            Log.e(TAG, "FileStoragePersistence::getStringForKey - m_file is null.");
            return "";
        }
        catch(FileNotFoundException v_fnfe)
        {
            Log.e(TAG, "FileStoragePersistence::getStringForKey - File not found.");
            return "";
        }
        catch(IOException v_ie)
        {
            Log.e(TAG, "FileStoragePersistence::getStringForKey - IOException.");
            return "";
        }

        return v_strBuilder.toString();
    }

    @Override
    public void setStringForKey(String p_key, String p_value)
    {
        PrintWriter v_printer;

        try
        {
            // PrintWriter creates or truncates the file, so the previous value is replaced
            // entirely; println adds a line break after the value.
            v_printer = new PrintWriter(m_file);
            v_printer.println(p_value);
            v_printer.close();
        }
        catch (NullPointerException v_ne) {
            Log.e(TAG, "FileStoragePersistence::setStringForKey - m_file is null.");
        }
        catch (FileNotFoundException v_fnfe) {
            Log.e(TAG, "FileStoragePersistence::setStringForKey - File not found.");
        }
    }

    /**
     * Writes "", which leaves only a line break in the file; getStringForKey reads that back as
     * "".
     */
    @Override
    public void removeAllItems() {
        setStringForKey(null,"");
    }
}
