package com.solralia.utils;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility model for adapting old project files to current version.
 * Loads the upgrade plugin plugin.projconverter.
 *
 */
public class ProjectUpgrade {
	private final static Logger log = Logger.getLogger(ProjectUpgrade.class.getName());
		
	/**
	 * Attempt to load project file in oldformat and uses plugin to convert to new format.
	 * 
	 * @param file Project file to be converted
	 * @return Converted object
	 * @throws Exception If some form of unexpected or unrecoverable error occurs
	 */
	public static Object upgradeProject(File file) throws Exception {
		Reader srcReader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);  // project file
		Reader xformReader = null;                // Transformer (conversion utility)
		ClassReplacingStream crs = null;          // update PHM classes
		BufferedInputStream bis = null;
		XMLDecoder decoder = null;
		
		try {
			
			try {
				Class<?> xformer = Class.forName("plugin.projconverter.ProjectUpgradeReader");
				Constructor<?> c = xformer.getConstructor(Reader.class);
				xformReader = (Reader) c.newInstance(srcReader);
				
			} catch(ClassNotFoundException cnfe){
				throw new Exception("Project transformer not available");				
			} catch(NoSuchMethodException ex){
				throw new Exception("Unable to load project transformer");				
			} catch(SecurityException ex){
				throw new Exception("Unable to load project transformer. Access denied.");				
			} 
			
			crs = new ClassReplacingStream(xformReader);
			bis = new BufferedInputStream(crs);
			decoder = new XMLDecoder(bis);
			
			// Attempt to load the object from the file
			final ArrayList<String> exceptionBuffer = new ArrayList<String>();
			try {
				
				// set exception listeners
				decoder.setExceptionListener(new ExceptionListener(){
					@Override
					public void exceptionThrown(Exception e) {
						if(e instanceof ClassNotFoundException && 
								!exceptionBuffer.contains(e.getMessage()) &&
								!e.getMessage().startsWith("plugin.dstore")) {
							exceptionBuffer.add(e.getMessage());
						}
						if(log.isLoggable(Level.WARNING))
							log.log(Level.WARNING, "XML Exception : {0}", e.getMessage());
					}
				});
				
				// read the object
				Object obj = decoder.readObject();
				
				//check exception buffer and report if we've encountered any errors
				if(exceptionBuffer.size() > 0){
					StringBuilder buff = new StringBuilder();
					for(String clazz : exceptionBuffer) {
						if(clazz.startsWith("plugin.")){
							buff.append(clazz).append('\n');
						}
					}					
					Exception e = new ClassNotFoundException(buff.length() > 0 ? "The following classes were not found:\n" + buff.toString() : "");
					exceptionBuffer.clear();
					throw e;
				}
				return obj;

			} catch(Throwable e) {
				
				//capture NoClassDefFoundError (thrown via smile classes and class file version)
				if(e instanceof NoClassDefFoundError){
					String msg = e.getMessage();
					if(msg == null)
						msg = "";
					if(msg.contains("smile")){
						exceptionBuffer.add("Belief Network Not Supported in this distribution");
					}else {
						exceptionBuffer.add(e.getMessage());   
					}
				}

				//throw exception buffer if we've encountered any errors
				if(exceptionBuffer.size() > 0){
					StringBuilder buff = new StringBuilder();
					buff.append("The following classes were not found:\n");
					for(String clazz : exceptionBuffer) {
						buff.append(clazz).append('\n');
					}					
					exceptionBuffer.clear();
					throw new Exception("Some classes were not found", e instanceof NoClassDefFoundError ? new Exception(buff.toString()) : new Exception(buff.toString(), e));
				} else {
					//un-recoverable error
					throw new Exception("Error decoding XML", e);
				}
				
			} finally {
				decoder.close();
			}
			
		} finally {
			if(decoder == null){
				try {
					if(bis != null)
						bis.close();
					else if(crs != null)
						crs.close();
					else if(xformReader != null)
						xformReader.close();
					else
						srcReader.close();
				} catch(IOException e1){}
			}
		}
	}
	
	
	public static Object upgradeProject(URL url) throws Exception {

		if (url == null)
			return null;
		
		InputStream stream = url.openStream();		
		Reader srcReader = null;                  // project file
		Reader xformReader = null;                // Transformer (conversion utility)
		ClassReplacingStream crs = null;          // update PHM classes
		BufferedInputStream bis = null;
		XMLDecoder decoder = null;

		try {
			
			srcReader    = new InputStreamReader(stream, StandardCharsets.UTF_8);			
			try {
				Class<?> xformer = Class.forName("plugin.projconverter.ProjectUpgradeReader");
				Constructor<?> c = xformer.getConstructor(Reader.class);
				xformReader = (Reader) c.newInstance(srcReader);
				
			} catch(ClassNotFoundException cnfe){
				throw new Exception("Project transformer not available");				
			} catch(NoSuchMethodException ex){
				throw new Exception("Unable to load project transformer");				
			} catch(SecurityException ex){
				throw new Exception("Unable to load project transformer. Access denied.");				
			}
			
			crs = new ClassReplacingStream(xformReader);
			bis = new BufferedInputStream(crs);
			decoder = new XMLDecoder(bis);
			
			// Attempt to load the object from the file
			final ArrayList<String> exceptionBuffer = new ArrayList<String>();
			try {
				
				// set exception listeners
				decoder.setExceptionListener(new ExceptionListener(){
					@Override
					public void exceptionThrown(Exception e) {
						if(e instanceof ClassNotFoundException && 
								!exceptionBuffer.contains(e.getMessage()) &&
								!e.getMessage().startsWith("plugin.dstore")) {
							exceptionBuffer.add(e.getMessage());
						}
						if(log.isLoggable(Level.WARNING))
							log.log(Level.WARNING, "XML Exception : {0}", e.getMessage());
					}
				});
				
				// read the object
				Object obj = decoder.readObject();
				
				//check exception buffer and report if we've encountered any errors
				if(exceptionBuffer.size() > 0){
					StringBuilder buff = new StringBuilder();
					for(String clazz : exceptionBuffer) {
						if(clazz.startsWith("plugin.")){
							buff.append(clazz).append('\n');
						}
					}					
					Exception e = new ClassNotFoundException(buff.length() > 0 ? "The following classes were not found:\n" + buff.toString() : "");
					exceptionBuffer.clear();
					throw e;
				}
				return obj;

			} catch(Throwable e) {
				
				//capture NoClassDefFoundError (thrown via smile classes and class file version)
				if(e instanceof NoClassDefFoundError){
					String msg = e.getMessage();
					if(msg == null)
						msg = "";
					if(msg.contains("smile")){
						exceptionBuffer.add("Belief Network Not Supported in this distribution");
					} else {
						exceptionBuffer.add(e.getMessage());   
					}

				}

				//throw exception buffer if we've encountered any errors
				if(exceptionBuffer.size() > 0){
					StringBuilder buff = new StringBuilder();
					buff.append("The following classes were not found:\n");
					for(String clazz : exceptionBuffer) {
						buff.append(clazz).append('\n');
					}					
					exceptionBuffer.clear();
					throw new Exception("Some classes were not found", e instanceof NoClassDefFoundError ? new Exception(buff.toString()) : new Exception(buff.toString(), e));
				} else {
					//un-recoverable error
					throw new Exception("Error decoding XML", e);
				}
			} finally {
				decoder.close();
			}
			
		} finally {
			if(decoder == null){
				try {
					if(bis != null)
						bis.close();
					else if(crs != null)
						crs.close();
					else if(xformReader != null)
						xformReader.close();
					else if(srcReader != null)
						srcReader.close();
					else 
						stream.close();
				} catch(IOException e1){}
			}
		}
	}
}
