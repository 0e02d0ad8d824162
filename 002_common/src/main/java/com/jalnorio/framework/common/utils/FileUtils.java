/*
 * Reads a properties file, or a text source line by line, and logs failures instead of throwing
 * them. Each method always returns its container, empty or partly filled when reading fails. The
 * path-based loadFile opens a stream and hands it to the stream-based loadFile, which decodes
 * UTF-8, trims every line and closes the reader it wraps.
 */
package com.jalnorio.framework.common.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileUtils {
    private static Logger logger = LogManager.getLogger(FileUtils.class);
    
    /**
     * An unreadable or missing file is only logged, so callers get back a Properties that may lack
     * the keys they expect.
     */
    public static Properties loadPropertyFile(String filePath){
        Properties prop = new Properties();
        try{
            FileInputStream in = new FileInputStream(filePath);
            try {
                prop.load(in);
            } finally {
                in.close();
            }
        }catch (Exception e) {
	    logger.error("Error to load file " + filePath, e);
        }
        return prop;
    }
    
    public static List<String> loadFile(String filePath){
	List<String> contents = new ArrayList<String>();
	try{
	   // The stream opened here is closed by the overload it is passed to.
	   contents = loadFile(new FileInputStream(filePath));
	}catch (Throwable e) {
	    logger.error("Error to load file " + filePath, e);
        }
	return contents;
    }
    
    /**
     * Lines are trimmed, so "  a = 1 " is stored as "a = 1". A read error keeps the lines already
     * collected.
     */
    public static List<String> loadFile(InputStream inputStream){
	List<String> contents = new ArrayList<String>();
	try {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"utf-8"));
	    try{
		String line = null;
		while((line = reader.readLine()) != null){
		    contents.add(line.trim());
		}
	    }catch (Throwable e) {
		logger.error("Error to load inputStream ", e);
	    }finally{
		// The reader is always non-null here, and closing it also closes the caller's stream.
		if(null != reader){
		    try {
			reader.close();
		    } catch (IOException e) {
			logger.error("Error to close inputStream ", e);
		    }
		}
	    }
	} catch (Throwable e) {
	    logger.error("Error to load inputStream ", e);
	}
	return contents;
    }
}
