/*
 * Holds a package layout as a map from path to contents, plus a separate map of permissions.
 * Adding a path also fills in directory placeholders for its parents, up to the first one already
 * present. merge re-adds another manifest's entries under a prefix through the same add step.
 */
package com.belraria.webos.ipkbuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class Manifest
{
    
    protected Map<Path, Contents> map = new HashMap<Path, Contents>();
    /**
     * Kept apart from the contents map, so replacing a path's contents leaves its permissions in
     * place.
     */
    protected Map<Path, Permissions> perms = new HashMap<Path, Permissions>();
    
    public void add(Path path, Contents data)
    {
        
        if(path.isEmpty())
        {
            LogUtil.getLogger().log(Level.WARNING, "skipping empty path in manifest");
            return;
        }
        
        // Walks upward until the empty path or an ancestor already mapped, so the walk never
        // replaces a real entry.
        Path ancestor = path.getParent();

        if(!ancestor.isEmpty() && !map.containsKey(ancestor))
        {
            long modTime;
            
            try
            {
                modTime = data.getModTime();
            }
            catch(IOException e)
            {
                // A failing mod time read still lets the add go on, with the placeholders dated
                // now.
                modTime = System.currentTimeMillis();
            }
            
            // One instance is shared by all the ancestors made in this call.
            Contents placeHolder = new DirectoryContents(modTime);
            do
            {
                map.put(ancestor, placeHolder);
                ancestor = ancestor.getParent();
            }
            while(!ancestor.isEmpty() && !map.containsKey(ancestor));
        }
        
        if(LogUtil.getLogger().isLoggable(Level.FINE))
            LogUtil.getLogger().fine("adding " + path + " to manifest");
        
        // Put last, so a real entry replaces a placeholder made earlier for the same path.
        map.put(path, data);
    }

    public void merge(Manifest manifest)
    {
        merge(manifest, Path.EMPTY);
    }
        
    public void merge(Manifest manifest, Path prefix)
    {
        if(LogUtil.getLogger().isLoggable(Level.FINE))
        {
            if(prefix.isEmpty())
                LogUtil.getLogger().fine("merging manifest");
            else
                LogUtil.getLogger().fine("merging manifest into " + prefix);
        }
        
        Set<Map.Entry<Path, Contents>> entries = manifest.map.entrySet();
        
        for(Map.Entry<Path, Contents> entry : entries)
        {
            Path path = entry.getKey();
            Contents data = entry.getValue();
            
            // The source's placeholders are copied as entries too.
            Path newPath = prefix.append(path);
            add(newPath, data);
            // Permissions go along only for paths in the source's contents map.
            Permissions perms = manifest.getPermissions(path);
            
            if(perms != null)
                setPermissions(newPath, perms);
        }
    }
    
    public Contents getContents(Path path)
    {
        return map.get(path);
    }

    public void setPermissions(Path path, Permissions permissions)
    {
        if(LogUtil.getLogger().isLoggable(Level.FINE))
            LogUtil.getLogger().fine("setting permissions for " + path + " to " + permissions);
        
        perms.put(path, permissions);
    }

    public Permissions getPermissions(Path path)
    {
        return perms.get(path);
    }
    
    public Path[] getFileLayout()
    {
        Set<Path> paths = map.keySet();
        Path[] array = paths.toArray(new Path[paths.size()]);
        // Sorting by Path's natural order hides the hash map's arbitrary order.
        Arrays.sort(array);
        return array;
    }
    
    /**
     * Returns the sorted array of paths directly under the given parent.
     */
    public Path[] getFileLayout(Path parent)
    {
        List<Path> children = new ArrayList<Path>();
        
        Set<Map.Entry<Path,Contents>> entries = map.entrySet();
        // Scans every entry on each call, so the cost grows with the whole manifest.
        for(Map.Entry<Path,Contents> e : entries)
        {
            Path p = e.getKey();
            if(p.getParent().equals(parent))
                children.add(p);
        }
        
        Path[] array = children.toArray(new Path[children.size()]);
        Arrays.sort(array);
        return array;
    }
}
