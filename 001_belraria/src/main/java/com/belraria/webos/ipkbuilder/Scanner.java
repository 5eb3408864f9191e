/*
 * Walks a list of root folders and builds one Manifest from their contents, keyed by each entry's
 * path relative to its root, with an optional prefix in front. scan visits the roots in the order
 * they were added. For each root, the filters get begin; then every entry is offered to all
 * filters in order and, if accepted, added with a directory or file contents object, recursing
 * depth-first into directories. Finally, end is called even when the walk fails. cancel may be
 * called from another thread; the flag is checked before each entry and before each filter.
 */
package com.belraria.webos.ipkbuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class Scanner
{
    /**
     * Extends ScannerException, so callers catching that also catch a cancelled scan.
     */
    public static class ScanCancelledException extends ScannerException
    {
        private static final long serialVersionUID = 7938867168091719896L;
        
        public ScanCancelledException()
        {
            super( "scan cancelled" );
        }
        
        public ScanCancelledException( String message )
        {
            super( message );
        }
    }
    
    private List<File> folders = new ArrayList<File>();
    private List<ScanFilter> filters = new ArrayList<ScanFilter>();
    private Path manifestPrefix = Path.EMPTY;
    /**
     * When nonzero, replaces every entry's on-disk modification time, including that of the prefix
     * directory.
     */
    private long scanModTime;

    /**
     * Volatile so a cancel from another thread is seen by the scanning thread.
     */
    private volatile boolean cancelled;

    public Scanner()
    {
    }
    
    public Scanner( File... folders )
    {
        for ( File f : folders )
        {
            this.addFolder( f );
        }
    }

    /**
     * Ignores a folder already present by File.equals, so a root is not listed twice.
     */
    public void addFolder( File folder )
    {
        if ( !this.folders.contains( folder ) )
        {
            this.folders.add( folder );
        }
    }

    public void removeFolder( File folder )
    {
        this.folders.remove( folder );
    }

    public void addFilter( ScanFilter filter )
    {
        if ( !this.filters.contains( filter ) )
        {
            this.filters.add( filter );
        }
    }

    public void removeFilter( ScanFilter filter )
    {
        this.filters.remove( filter );
    }

    public void setManifestPrefix( Path prefix )
    {
        if ( prefix == null )
        {
            prefix = Path.EMPTY;
        }
        this.manifestPrefix = prefix;
    }
    
    public void setManifestModTime( long modTime )
    {
        this.scanModTime = modTime;
    }

    /**
     * All roots add to the same manifest, so their trees share one namespace under the prefix.
     */
    public Manifest scan() throws ScannerException
    {
        Manifest manifest = new Manifest();

        for ( File f : this.folders )
        {
            scanFolder( f, manifest );
        }

        return manifest;
    }

    private Manifest scanFolder( File scanFolder, Manifest manifest ) throws ScannerException
    {
        beginScan( scanFolder );

        try
        {
            long modTime = ( this.scanModTime != 0L )? this.scanModTime : scanFolder.lastModified();
            
            // The prefix itself gets a directory entry, once per root, before the root's contents.
            if ( ! this.manifestPrefix.isEmpty() )
            {
                manifest.add( this.manifestPrefix, new DirectoryContents( modTime ) );
            }

            // File.list returns null when the path is not a directory or cannot be read; the
            // exception still passes through the finally block, so filters see end.
            String[] names = scanFolder.list();
            
            if ( names == null )
            {
                throw new ScannerException( "folder \"" + scanFolder + "\" not found" );
            }

            for ( String name : names )
            {
                addToManifest( new File( scanFolder, name ), new Path( name ), scanFolder, manifest );
            }
        }
        finally
        {
            endScan( scanFolder );
        }
        
        return manifest;
    }

    private void addToManifest( File file, Path relPath, File scanFolder, Manifest manifest ) throws ScannerException
    {
        if ( isCancelled() )
        {
            throw new ScanCancelledException();
        }
        
        // A rejected directory is skipped together with its whole subtree.
        if ( ! accept( scanFolder, file, relPath ) )
        {
            return;
        }

        long modTime = ( this.scanModTime != 0L )? this.scanModTime : file.lastModified();
        
        if ( file.isDirectory() )
        {
            // The directory entry is added before its children.
            manifest.add( this.manifestPrefix.append( relPath ), new DirectoryContents( modTime ) );
            String[] names = file.list();
            if ( names == null )
            {
                throw new ScannerException( "folder \"" + file + "\" not found" );
            }
            for ( String name : names )
            {
                // relPath grows by one name per level, so children are keyed relative to the scan
                // root, not to their own directory.
                addToManifest( new File( file, name ), relPath.append( name ), scanFolder, manifest );
            }
        }
        else
        {
            // The regex must match the whole name: "index.html" and "a.htm" take the filtered
            // branch, "a.html.bak" does not.
            if (file.getName().matches(".*\\.htm[l]?")) {
            	LogUtil.getLogger().warning("FILTERING HTML FILE " + file);
            	manifest.add( this.manifestPrefix.append( relPath ), new FilteredFileContents( file, modTime ));
            }
            else {
            	LogUtil.getLogger().warning("adding file " + file);
            	manifest.add( this.manifestPrefix.append( relPath ), new FileContents( file, modTime ));
            }
        }
    }

    private void beginScan( File scanFolder )
    {
        if ( LogUtil.getLogger().isLoggable( Level.FINE ) )
        {
            LogUtil.getLogger().fine( "scanning " + scanFolder );
        }

        for ( ScanFilter filter : this.filters )
        {
            filter.begin( scanFolder );
        }
    }

    private void endScan( File scanFolder )
    {
        for ( ScanFilter filter : this.filters )
        {
            filter.end( scanFolder );
        }
    }

    private boolean accept( File scanFolder, File file, Path relativePath )
    {
        for ( ScanFilter filter : this.filters )
        {
            if ( isCancelled() )
            {
                // Rejecting on cancel skips this entry; the next entry visited then throws
                // ScanCancelledException.
                return false;
            }
            
            if ( !filter.accept( scanFolder, file, relativePath ) )
            {
                if ( LogUtil.getLogger().isLoggable( Level.FINE ) )
                {
                    LogUtil.getLogger().fine( "filter excluded " + relativePath );
                }
                
                return false;
            }
        }

        return true;
    }
    
    public void cancel()
    {
        // Only sets the flag; the scan stops at its next check, and nothing resets the flag, so
        // this Scanner stays cancelled.
        this.cancelled = true;
    }
    
    public boolean isCancelled()
    {
        return this.cancelled;
    }
}
