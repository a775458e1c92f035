/*
 * Reads single values from the credentials and configuration property files on the classpath
 * through one shared instance. Each getProperty call loads the chosen file again into
 * m_properties, then looks up the key. Any load failure is logged and gives null.
 */
package org.sydetro.lib.util.aws.db;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LBConfigurationHandler {

	private Logger m_logger;
	
	private Properties m_properties;
	
	/**
	 * Created lazily by the first sharedInstance call.
	 */
	private static LBConfigurationHandler g_instance;
	
	private LBConfigurationHandler(){
		//Instance logger
		m_logger = Logger.getLogger(LBConfigurationHandler.class.getName());
	}
	
	public static final LBConfigurationHandler sharedInstance(){
		if(g_instance == null)
		{
			g_instance = new LBConfigurationHandler();
		}
		
		return g_instance;
	}
	
	private boolean loadPropertieFile(PropertieFile p_propertieFile){
		boolean v_loaded = false; 
		
		//Load configuration File
		try{
			// A new Properties object replaces the previous one, so values from a file read
			// earlier are dropped.
			m_properties = new Properties();
			// The leading '/' in the enum paths makes this resolve from the classpath root. A
			// missing resource gives null, which load rejects; the catch below handles that.
			InputStream v_stream = getClass().getResourceAsStream(p_propertieFile.getFilePath());
			try{
				m_properties.load(v_stream);
			}finally{
				if(v_stream != null) v_stream.close();
			}
			v_loaded = true;
		}catch(Exception ex){
			m_logger.log(Level.SEVERE, "unable to load configuration: " + ex.getMessage(), ex);
		}
		
		return v_loaded;
	}
	
	public String getProperty(PropertieFile p_propertieFile, String p_propertyName){
		String v_value = null;
		boolean v_loaded = loadPropertieFile(p_propertieFile);
		
		if(v_loaded){
			// This is null both when the key is absent and, above, when the file failed to load.
			v_value = m_properties.getProperty(p_propertyName);
		}
		
		return v_value;
	}
	
	public enum PropertieFile{
		AWS_CREDENTIALS("/AwsCredentials.properties"),
		AWS_CONFIGURATIONS("/AwsConfigurations.properties");
		
		private String m_filePath;
		
		PropertieFile(String p_filePath){
			m_filePath = p_filePath;
		}
		
		public String getFilePath(){
			return m_filePath;
		}
	}
	
}
