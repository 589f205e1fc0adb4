package com.solralia.utils;

import com.solralia.core.UserToolkit;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channel;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Locks a file through a sibling ".lck" file. Open channels are kept in a static map keyed by lock
 * file, because closing a channel releases its lock. The map is not synchronized.
 */
public class FileLockUtil {

    private static final Logger logger = Logger.getLogger(FileLockUtil.class.getName());

	
	private static final Map<File, Channel> lockChannels =
        new HashMap<File, Channel>();

    /**
     * Attempt to lock the specified file.
     * @param filePath path to the file to lock
     * @return true if the lock was obtained, false if the lock couldn't be
     *         obtained.
     */
    public static boolean tryLock(String filePath) {
    	
        File f = new File(filePath);
        
        // A missing target cannot be locked.
        if (!f.exists()) {
        	
            return false;
        }
        
        // create a .lck file next to the target file
        File lckFile = new File(f.getParentFile(), f.getName() + ".lck");
        
        if (!lckFile.exists()) {
        	
	        try {
	        	
	        	lckFile.createNewFile();	        	
	        }
	        catch (IOException ex) {
	        	
	        	if (logger.isLoggable(Level.FINE)) {
	        		
                    logger.fine("Error locking file");
                }
        		
        		return false;
	        }
        }
        
        try {
        	
            FileChannel fileChannel =
            new RandomAccessFile(lckFile, "rw").getChannel();
            // A null lock means another program holds the lock.
            FileLock lock;
            try {
                lock = fileChannel.tryLock();
            } catch (IOException ex) {
                fileChannel.close();
                throw ex;
            } catch (OverlappingFileLockException ex) {
                fileChannel.close();
                return false;
            }
            
            if (lock == null) {
            	
                try {
                	
                    fileChannel.close();
                    return false;
                    
                } catch (IOException ignore) {
                	
                    logger.severe("Unable to close lock file channel.");
                    return false;
                }
            }
            
            // The channel is kept open so the lock lasts until releaseLock.
            lockChannels.put(lckFile, fileChannel);
        }
        catch (IOException ex) {
        	
            if (logger.isLoggable(Level.FINE)) {
            	
                logger.fine("Error locking file");
                logger.fine(UserToolkit.getDetailedErrorMessage(ex));
            }
            return false;
        }
        
        return true;
    }

    /**
     * Determines if the specified file is locked or not.
     * @param filePath The path to the file to test.
     * @return true is the file is locked, otherwise false.
     */
    public static boolean isLocked(String filePath) {
        File f = new File(filePath);
        
        if (!f.exists()) {
        	
            return false;
        }
        
        File lckFile = new File(f.getParentFile(), f.getName() + ".lck");
        
        // A lock held by this process counts as locked without probing the file.
        if (lockChannels.get(lckFile) != null) {
        	
            return true;
        }
        
        // Probes by taking the lock and releasing it at once; the release also deletes the .lck
        // file.
        boolean notLocked = tryLock(filePath);
        
        if (notLocked) {
        	
            releaseLock(filePath);
            return false;
        }
        
        return true;
    }

   /**
     * Releases a previously obtained lock.
     * @param filePath The path to the file to unlock.
     * @return true if the lock was released, otherwise false.
     */
    public static boolean releaseLock(String filePath) {
    	
        File f = new File(filePath);
        
        // A missing target reports success.
        if (!f.exists()) {
        	
            return true;
        }
        
        File lckFile = new File(f.getParentFile(), f.getName() + ".lck");
        Channel c = lockChannels.remove(lckFile);
        
        if (c != null) {
        	
            try {
            	
                c.close();                
                // The lock file is deleted only after its channel closes; the delete result is
                // ignored.
                lckFile.delete();                
                return true;
            }
            
            catch (IOException ex) {
            	
                // The map entry is already removed even when close fails.
                return false;
            }
        }
        
        return true;
    }
}
