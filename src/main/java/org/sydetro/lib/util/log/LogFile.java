/*
 * Keeps a log in a file named lb.txt in the main activity's external files directory, created when
 * the object is built if external storage is writable. When storage is unavailable or creation
 * fails, m_file stays null and reads return an empty string while writes do nothing.
 * sharedInstance builds one shared instance in g_logFile the first time it is called. log stamps
 * each message with the current date and appends it as one line, and readContent returns every
 * line joined with newlines.
 */
package org.sydetro.lib.util.log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.sydetro.lib.LBHelper;
import org.sydetro.lib.util.file.LBFileUtil;

public class LogFile
{
	public static LogFile g_logFile = null;
	
	private File m_file;
	
	public LogFile()
	{
		if (LBFileUtil.isExternalStorageWritable() == true) 
		{
			m_file = new File(LBHelper.getMainActivity().getExternalFilesDir(null), "lb.txt");
			if (m_file.exists() == false)
			{
				try 
				{
					m_file.createNewFile();
				} catch (IOException e) 
				{
					e.printStackTrace();
					// Clearing the file here sends later reads and writes down their null-file
					// early returns.
					m_file = null;
				}
			}
			
			if (m_file != null)
			{
				m_file.setWritable(true);
			}
			
		}
	}
	
	public static LogFile sharedInstance()
	{
		if (g_logFile == null)
		{
			g_logFile = new LogFile();
		}
		
		return g_logFile;
	}
	
	public String readContent()
	{
		String v_content = "";
		// no log file when external storage is unavailable
		if (m_file == null)
		{
			return v_content;
		}
		try
		{
			BufferedReader v_reader = new BufferedReader(new FileReader(m_file));
			String v_line;
			while((v_line = v_reader.readLine()) != null)
			{
				// readLine drops line terminators, so each logged message gets its line break back.
				v_content += v_line + "\n";
			}
			v_reader.close();
		} 
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return v_content;
	}
	
	public void writeContent(String p_msg)
	{
		// no log file when external storage is unavailable
		if (m_file == null)
		{
			return;
		}
		BufferedWriter v_writer = null;
		try 
		{
			// The true flag opens in append mode, so earlier entries are kept.
			v_writer = new BufferedWriter(new FileWriter(m_file, true));
			v_writer.append(p_msg);
			v_writer.newLine();
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally
		{
			if (v_writer != null)
			{
				try { v_writer.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
	}
	
	public void log(String p_msg)
	{
		// A message "started" is written as the date's text, then " - started".
		this.writeContent(new Date().toString() + " - " + p_msg);
	}
}
