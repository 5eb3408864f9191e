package com.belraria.webos.ipkbuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//Performs "filtering" in the IPK. Currently UTF-8 BOM stripping and path replacement for enyo.js.
public class FilteredFileContents extends FileContents
{
	private byte[] contents;
	/**
	 * Matches src="...enyo.js" with the same quote on both ends; group 2 is the path between the
	 * quotes, which holds no quote, so the match stays inside one attribute.
	 */
	private static Pattern scriptPattern = Pattern.compile("\\bsrc\\s*=\\s*([\"'])([^\"']*enyo\\.js)\\1", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Create a new FilteredFileContents object from the indicated file
	 * 
	 * @param file the file to use for the contents
	 */
	public FilteredFileContents(File file)
	{
	    // Filtering runs once at construction; later changes to the file are not seen by this
	    // object.
	    super(file);
	    readContents();
	}

	public FilteredFileContents(File file, long modTime)
	{
	    super(file, modTime);
	    readContents();
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
	    // Serves the filtered bytes held in memory, not the file on disk.
	    if(isFile())
	        return new ByteArrayInputStream(contents);
	    else
	        return null;
	}
	
	@Override
	public long getSize() throws IOException
	{
	    // Reports the filtered length, which can differ from file.length().
	    if(isFile())
	        return contents.length;
	    else
	        return 0;
	}
    
    /* 
     * Actually do the filtering work. It fills the "contents" byte array
     * with whatever the file should end up being.
     */
    private void readContents()
    {
    	boolean modified = false;
    	byte[] buffer = null;
    	
    	//Slurp in the file to a string
    	String inString = null;
    	buffer = new byte[(int) file.length()];
        try
        {
			int offset = 0;
			FileInputStream f = new FileInputStream(file);
            f.read(buffer);
            f.close();
            
            // EF BB BF is the UTF-8 byte order mark; dropping it alone counts as a change.
            if (   buffer.length > 2
            	&& buffer[0] == (byte) 0xEF
            	&& buffer[1] == (byte) 0xBB
            	&& buffer[2] == (byte) 0xBF ) {
            	offset = 3;
            	LogUtil.getLogger().severe("UTF-8 BOM stripped\n");
            	modified = true;
            }
            // Decoding starts after the mark, so the rebuilt text never carries it.
            inString = new String(buffer, offset, buffer.length - offset, "UTF-8");
	    	LogUtil.getLogger().fine("OLD STRING " + inString);
        } catch(IOException err) {
			LogUtil.getLogger().severe("IOException caught when reading file:\n" + err.toString());
        }
        
        Matcher m = scriptPattern.matcher(inString);
        
        // We'll rebuild our version of the file on a StringBuffer
        StringBuffer sb = new StringBuffer();
        
        // Loop through and replace |enyo/VERSION/ENYOTYPE| with /usr/palm/frameworks
        while (m.find()) {
        	LogUtil.getLogger().fine("Found a match");
        	LogUtil.getLogger().fine(m.group(0));
        	String scriptPath = m.group(2);
        	LogUtil.getLogger().fine("Path " + scriptPath);
        	Path p = new Path(scriptPath);
        	String newPath;
        	// More than three segments are required so that at least one segment sits before the
        	// version. For a path with segments a, enyo, 1.0, core, enyo.js, parent is "core" and
        	// version is "1.0".
        	if (p.segmentCount() > 3) {
        		String parent = p.getSegments()[p.segmentCount() - 2];
        		String version = p.getSegments()[p.segmentCount() - 3];	
        		LogUtil.getLogger().fine("Parent " + parent);
        		// If the VERSION component of the path is numeric, do the substitution
        		if (version.matches("[\\d.]+")) {
        			// The rewritten attribute always uses double quotes, even when the original
        			// used single ones.
        			newPath = "src=\"/usr/palm/frameworks/enyo/" + version + "/" + parent + "/enyo.js\"";
            		LogUtil.getLogger().fine("Numeric parent path, replacing " + scriptPath + " with " + newPath);
            		modified = true;

        		} else {
        			LogUtil.getLogger().warning("Non-numeric parent path, not modifying: " + scriptPath);
        			newPath = m.group(0);
        		}
        	} else {
        		newPath = m.group(0);
        		LogUtil.getLogger().warning("Not enough components in path, not modifying: " + scriptPath);
        	}
        	// Quoting is needed because appendReplacement would read any $ or \ in the path as
        	// group references.
        	m.appendReplacement(sb, Matcher.quoteReplacement(newPath));
        }
		m.appendTail(sb);
		inString = sb.toString();
    	LogUtil.getLogger().fine("NEW STRING " + inString);
        
        // Unchanged files keep their original bytes exactly, with no decode and re-encode round
        // trip.
        if (modified) {
        	try
        	{
        		contents = inString.getBytes("UTF-8");
        	} catch(IOException err) {
        		LogUtil.getLogger().severe("IOException caught when reading file:\n" + err.toString());
        	}
        } else {
        	//Set the contents to whatever we slurped in originally
        	contents = buffer;
        	}
        
   }
}
