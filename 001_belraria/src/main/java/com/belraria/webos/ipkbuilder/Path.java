/*
 * Represents a slash-separated file path as an optional upper-case drive letter, an absolute flag
 * and an array of name segments, all held in final fields. The public constructor parses a string.
 * It honours drive letters and backslashes only when the JVM reports a Windows OS. After that,
 * every operation works on the segment array and rebuilds strings with '/' separators. Derived
 * paths (parent, append, normalize) are new instances made through the private copying
 * constructor, and they carry over this path's drive and absolute flag. Equality, hashing and
 * ordering compare the parsed parts rather than the original text.
 */
package com.belraria.webos.ipkbuilder;

import java.util.Arrays;

public class Path implements Comparable<Path>
{
    /**
     * Built through the no-argument constructor, which passes false explicitly, so it never reads
     * ALLOW_WINDOWS_PATHS; that field is still false at this point of static initialization
     * because it is declared below.
     */
    public static final Path EMPTY = new Path();
    
    /**
     * Decided once when the class loads, from the os.name system property.
     */
    private static final boolean ALLOW_WINDOWS_PATHS = onWindows();
    
    private static final String EMPTY_STRING = "";

    private final char driveLetter;
    private final boolean isAbsolute;
    private final String[] segments;

    public Path( String path )
    {
        this( ALLOW_WINDOWS_PATHS, path );
    }

    /**
     * Example with Windows paths accepted: "c:\foo\bar" gives drive 'C', text "/foo/bar", absolute
     * true and segments [foo, bar]. Without them, the same string becomes one relative segment,
     * colon and backslashes included.
     */
    Path( boolean acceptWindowsPaths, String path )
    {
        // Null and "" both give an empty relative path with no drive.
        if ( path == null || path.length() == 0 )
        {
            this.driveLetter = 0;
            this.isAbsolute = false;
            this.segments = new String[0];
            return;
        }
        
        String newPath = path;
        char drive = 0;
        if ( acceptWindowsPaths )
        {
            drive = getDriveLetter( newPath );
            if ( drive != 0 )
            {
                newPath = stripDriveLetter( newPath );
            }
            
            newPath = newPath.replace( '\\', '/' ); // process path as a Linux path
        }
        this.driveLetter = drive;
        // Absoluteness is read from the text after the drive letter, so "C:foo" is relative.
        this.isAbsolute = hasLeadingSlash( newPath );
        this.segments = makeSegments( newPath );
    }

    Path()
    {
        this( false );
    }
    
    Path( boolean allowWindowsPaths )
    {
        this( allowWindowsPaths, null );
    }
    
    /**
     * Copies only the first min(length, segments.length) entries. getParent relies on this to drop
     * the last segment, and the copy keeps the new path's array separate from the source array.
     */
    private Path( char drive, boolean absolute, String[] segments, int length )
    {
        this.driveLetter = drive;
        this.isAbsolute = absolute;
        
        int len = Math.min( length, segments.length );
        
        this.segments = new String[ len ];
        System.arraycopy( segments, 0, this.segments, 0, len );
    }

    public final boolean isEmpty()
    {
        return this.segments.length == 0;
    }
    
    public final char getDriveLetter()
    {
        return this.driveLetter;
    }

    public boolean isAbsolute()
    {
        return this.isAbsolute;
    }
    
    public final int segmentCount()
    {
        return this.segments.length;
    }

    public final String[] getSegments()
    {
        return this.segments;
    }

    /**
     * Returns the last segment, or "" when there are none.
     */
    public final String getName()
    {
        if ( this.segments.length == 0 )
        {
            return EMPTY_STRING;
        }
        return this.segments[ this.segments.length - 1 ];
    }
    
    /**
     * Resolves "." and ".." and drops empty segments left by doubled slashes. It turns the
     * segments into a relative string without drive, runs the string normalizer and splits again;
     * drive and absolute flag are reattached unchanged. Example: [a, b, .., c] becomes "a/b/../c",
     * then "a/c", then [a, c].
     */
    public final Path normalize()
    {
        String path = normalize( makePathString( this.segments, this.segments.length, (char)0, false, false ) );
        String[] newSegs = makeSegments( path );
        return new Path( this.driveLetter, this.isAbsolute, newSegs, newSegs.length );
    }

    /**
     * Omits the drive letter but keeps a leading slash for absolute paths.
     */
    public final String getPathAsString()
    {
        return makePathString( this.segments, this.segments.length, (char)0, this.isAbsolute, false );
    }

    /**
     * Example: drive 'C', absolute, [a, b] gives "C:/a/b"; a path with no segments gives "" even
     * if it has a drive or is absolute.
     */
    public final String getCompletePathAsString()
    {
        return makePathString( this.segments, this.segments.length, this.driveLetter, this.isAbsolute, false );
    }

    public final Path getParent()
    {
        // A single-segment path such as "/a" gets EMPTY as parent, which has no drive and is
        // relative.
        if ( this.segments.length <= 1 )
        {
            return Path.EMPTY;
        }
        return new Path( this.driveLetter, this.isAbsolute, this.segments, this.segments.length - 1 );
    }

    /**
     * The name is parsed with the platform setting and only its segments are kept, so a leading
     * slash or drive letter in it has no effect on the result.
     */
    public final Path append( String name )
    {
        // assume name is a relative path
        return append( new Path( name ) );
    }

    /**
     * The result keeps this path's drive and absolute flag; those of other are discarded.
     */
    public final Path append( Path other )
    {
        String[] newSegments = new String[ this.segments.length + other.segments.length ];

        System.arraycopy( this.segments, 0, newSegments, 0, this.segments.length );
        System.arraycopy( other.segments, 0, newSegments, this.segments.length, other.segments.length );
        return new Path( this.driveLetter, this.isAbsolute, newSegments, newSegments.length );
    }

    @Override
    public final boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null )
        {
            return false;
        }
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        Path other = (Path)obj;
        if ( this.driveLetter != other.driveLetter )
        {
            return false;
        }
        if ( this.isAbsolute != other.isAbsolute )
        {
            return false;
        }
        if ( this.segments.length != other.segments.length )
        {
            return false;
        }
        if ( ! Arrays.equals( this.segments, other.segments ) )
        {
            return false;
        }
        
        return true;
    }

    @Override
    public final int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Combines the drive letter and segments only; "/a" and "a" share a hash while equals
        // still tells them apart.
        result = prime * result + this.driveLetter + Arrays.hashCode( this.segments );
        return result;
    }

    @Override
    public final String toString()
    {
        return getCompletePathAsString();
    }

    /**
     * Orders by drive letter (no drive, value 0, first), then segment by segment with
     * String.compareTo, then the shorter path first when one is a prefix of the other; the
     * absolute flag is not compared.
     */
    public final int compareTo( Path other )
    {
        if ( other == this )
        {
            return 0;
        }
        
        int result = ( this.driveLetter == other.driveLetter )? 0 :
                     ( this.driveLetter < other.driveLetter )? -1 :
                      1 ;
        if ( result != 0 )
        {
            return result;
        }
        
        final int len = Math.min( this.segments.length, other.segments.length );
        for ( int i = 0; i < len; i++ )
        {
            final String seg = this.segments[ i ];
            final String otherSeg = other.segments[ i ];
            result = seg.compareTo( otherSeg );
            if ( result != 0 )
            {
                return result;
            }
        }
        
        return ( this.segments.length > other.segments.length )? 1 :
            ( this.segments.length < other.segments.length )? -1 :
             0 ;
    }
    
    private static final boolean isDriveLetter( char drive )
    {
        return ( drive >= 'a' && drive <= 'z' ) || ( drive >= 'A' && drive <= 'Z' );
    }
    
    private static final char getDriveLetter( String path )
    {
        int len = path.length();
        // Needs at least two characters, a letter followed by ':'; returns the letter upper-cased,
        // otherwise 0.
        if ( len > 1 && path.charAt( 1 ) == ':' && isDriveLetter( path.charAt( 0 ) ) )
        {
            return Character.toUpperCase( path.charAt( 0 ) );
        }
        return 0;
    }
    
    private static final String stripDriveLetter( String path )
    {
        int len = path.length();
        if ( len > 1 && path.charAt( 1 ) == ':' && isDriveLetter( path.charAt( 0 ) ) )
        {
            // "C:" alone leaves "", otherwise everything after the colon.
            return ( len > 2 )? path.substring( 2 ) : EMPTY_STRING;
        }
        return path;
    }
    
    private static final boolean hasLeadingSlash( String path )
    {
        return path.length() > 0 && path.charAt( 0 ) == '/';
    }
    
    /**
     * Removes at most one slash at each end: "//a/" becomes "/a".
     */
    private static final String stripLeadingAndTrailingSlashes( String path )
    {
        String newPath = path;
        int len = newPath.length();
        if ( len > 0 && path.charAt( 0 ) == '/' )
        {
            newPath = ( len > 1 )? path.substring( 1 ) : EMPTY_STRING;
            len = newPath.length();
        }
        if ( len > 0 && newPath.charAt( len - 1 ) == '/' )
        {
            newPath = newPath.substring( 0, len - 1 );
        }
        
        return newPath;
    }
    
    /**
     * Text without any slash is a single segment. Otherwise one slash is trimmed from each end and
     * the rest split on '/', so doubled slashes leave empty segments ("a//b" gives [a, "", b]) and
     * "/" alone gives none.
     */
    private static final String[] makeSegments( String path )
    {
        if ( path.length() == 0 )
        {
            return new String[0];
        }
        else if ( path.indexOf( '/' ) != -1 )
        {
            String newPath = stripLeadingAndTrailingSlashes( path );
            if ( newPath.length() == 0 )
            {
                return new String[0];
            }
            return newPath.split( "\\/" );
        }
        else
        {
            return new String[]{ path };
        }
    }
    
    /**
     * length caps how many segments are written; a trailing slash is added only when asked and the
     * buffer does not already end in one.
     */
    private static final String makePathString( String[] segments, int length, 
                                                char driveLetter,
                                                boolean addLeadingSlash,
                                                boolean addTrailingSlash )
    {
        if ( segments.length == 0 )
        {
            return EMPTY_STRING;
        }
        
        StringBuilder buf = new StringBuilder();

        if ( driveLetter != 0 )
        {
            buf.append( driveLetter );
            buf.append( ':' );
        }
        
        if ( addLeadingSlash )
        {
            buf.append( '/' );
        }

        final int len = Math.min( length, segments.length );
        for ( int i = 0; i < len; i++ )
        {
            final String segment = segments[ i ];
            
            if ( i > 0 )
            {
                buf.append( '/' );
            }
            buf.append( segment );
        }
        
        final int bufLen = buf.length();
        if ( addTrailingSlash && ( bufLen == 0 || bufLen > 0 && buf.charAt( bufLen - 1 ) != '/' ) )
        {
            buf.append( '/' );
        }
        
        return buf.toString();
    }
    
    /**
     * Edits the buffer in place in a single pass. lastSlash and lastLastSlash hold the positions
     * of the slashes before the current and the previous segment, so a ".." can delete back to the
     * previous segment's start. A ".." is resolved only when a '/' follows it. Example: "a/b/../c"
     * deletes "/b/.." (from lastLastSlash 1 through the dots) and yields "a/c".
     */
    private static final String normalize( String path )
    {
        StringBuilder trimPath = new StringBuilder( path );
        int len = trimPath.length();
        
        int lastSlash = -1;
        int lastLastSlash = -1;
        
        for ( int i = 0; i < len; i++ )
        {
            assert len == trimPath.length();
            
            // Collapses "//" by deleting one slash and staying at the same index, so longer runs
            // shrink one character at a time.
            if ( ( i < len - 1 ) && ( trimPath.charAt( i ) == '/' ) && ( trimPath.charAt( i + 1 ) == '/' ) )
            {
                trimPath.deleteCharAt( i );
                
                len--;
                i--;
            }
            else
            {
                // Only a "./" at the start of a segment is removed, so a name like "x./" is kept;
                // a run of them goes at once.
                while ( ( i < len - 1 ) &&
                     (  i == lastSlash + 1 ) &&
                     ( trimPath.charAt( i ) == '.' ) && ( trimPath.charAt( i + 1 ) == '/' ) )
                {
                    trimPath.delete( i, i + 2 );
                    
                    len -= 2;
                }
                
                if ( ( i < len - 2 ) &&
                     (  i == lastSlash + 1 ) &&
                     ( trimPath.charAt( i ) == '.' ) && ( trimPath.charAt( i + 1 ) == '.' ) && ( trimPath.charAt( i + 2 ) == '/' ) )
                {
                    if ( lastLastSlash >= 0 )
                    {
                        // Removes from the previous segment's leading slash through the dots,
                        // keeping the '/' after them at index lastLastSlash, then searches
                        // backwards for the slash before that.
                        trimPath.delete( lastLastSlash, i + 2 );
                        len -= ( i + 2 - lastLastSlash );
                        i = lastLastSlash;
                        lastSlash = trimPath.lastIndexOf( "/", lastLastSlash - 1 );
                    }
                    else
                    {
                        // A ".." right after the first segment removes that segment; one with no
                        // earlier segment has nothing to consume and is just removed.
                        int start = ( lastSlash >= 0 ) ? 0 : i;
                        trimPath.delete( start, i + 2 );
                        len -= i + 2 - start;
                        i = start;
                        lastLastSlash = lastSlash = -1;
                    }
                }
                
                if ( trimPath.charAt( i ) == '/' )
                {
                    lastLastSlash = lastSlash;
                    lastSlash = i;
                }
            }
        }
        
        if ( len == 0 )
        {
            return EMPTY_STRING;
        }
        
        // Only one slash is trimmed from each end, giving the relative form that makeSegments
        // splits.
        if ( trimPath.charAt( len - 1 ) == '/' )
        {
            trimPath.deleteCharAt( len - 1 );
        }
        if ( trimPath.length() > 0  && trimPath.charAt( 0 ) == '/' )
        {
            trimPath.deleteCharAt( 0 );
        }
        
        return trimPath.toString();
    }
    
    private static final boolean onWindows()
    {
    	// Matches any os.name value beginning with "Windows".
    	return System.getProperty( "os.name" ).startsWith( "Windows" );
    }
}
