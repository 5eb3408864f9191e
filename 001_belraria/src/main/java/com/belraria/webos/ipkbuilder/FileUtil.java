/*
 * Moves and copies single files on disk, throwing IOException rather than returning a status.
 * rename tries a plain rename first and falls back to a copy followed by deleting the source. copy
 * streams the bytes through a fixed buffer and removes the destination if the copy does not
 * finish.
 */
package com.belraria.webos.ipkbuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;

public class FileUtil
{
    /**
     * 65,536 bytes are read and written on each pass of the loop.
     */
    private static final int COPY_BUFFER_SIZE = 0x10000;

    private FileUtil() { }
    
    /**
     * Rename file, falling back to copy and delete if the rename fails.
     */
    public static void rename(File src, File dest, boolean overwrite) throws IOException
    {
        // With overwrite set, the old destination is deleted before the rename, so it is gone even
        // if the rename then fails.
        if(dest.exists())
        {
            if(!overwrite)
            throw new IOException("file \"" + dest.getAbsolutePath() + "\" exists");
            
            if(LogUtil.getLogger().isLoggable(Level.FINE))
                LogUtil.getLogger().fine("deleting " + dest.getAbsolutePath());
            
            if(!dest.delete())
                throw new IOException("file \"" + dest.getAbsolutePath() + "\" could not be deleted");
        }

        if(LogUtil.getLogger().isLoggable(Level.FINE))
            LogUtil.getLogger().fine("renaming " + src.getAbsolutePath() + " to " + dest.getAbsolutePath());
        
        if(!src.renameTo(dest))
        {
            LogUtil.getLogger().warning("failed to rename " + src.getAbsolutePath() +  " to " + dest.getAbsolutePath() + " -- attempting copy and delete");
            // Overwrite is passed as true because any old destination was already deleted above.
            copy(src, dest, true);
            if(!src.delete())
            {
                // Undoes the copy so the data is left only at the source, not in two places.
                dest.delete();
                throw new IOException("file \"" + src.getAbsolutePath() + "\" could not be deleted");
            }
        }
    }

    /**
     * Copy file. A partially written destination is deleted on failure.
     */
    public static void copy(File src, File dest, boolean overwrite) throws IOException
    {
        if(dest.exists())
        {
            if(!overwrite)
                throw new IOException("file \"" + dest.getAbsolutePath() + "\" exists");
        }
        
        if(LogUtil.getLogger().isLoggable(Level.FINE))
            LogUtil.getLogger().fine("copying " + src.getAbsolutePath() + " to " + dest.getAbsolutePath());
        
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        FileInputStream input = null;
        FileOutputStream output = null;
        // Set only after the last write and the flush; the finally block reads it to decide
        // whether to delete the destination, which also removes a file that existed before the
        // copy.
        boolean success = false;
        
        try
        {
            input = new FileInputStream(src);
            output = new FileOutputStream(dest);
            
            int count = 0;
            
            while((count = input.read(buffer)) != -1)
                output.write(buffer, 0, count);
            
            output.flush();
            
            success = true;
        }
        finally
        {
            if(output != null)
                try { output.close(); } catch(IOException err) { }
            
            if(input != null)
                try { input.close(); } catch (IOException err) { }
                
                if(!success)
                    dest.delete();
        }
    }
}
