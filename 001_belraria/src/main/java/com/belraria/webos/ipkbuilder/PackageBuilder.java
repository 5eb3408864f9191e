package com.belraria.webos.ipkbuilder;

import com.belraria.webos.ar.Archive;
import com.belraria.webos.ar.ArchiveEntry;
import com.belraria.webos.ar.ArchiveException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;

/**
 * Class that allows building of webOS ipk packages.
 */
public class PackageBuilder {
	public static final String IPK_FILE_EXTENSION	= "ipk";

	public static final String DEFAULT_SECTION 		= "misc";
	public static final String DEFAULT_PRIORITY 	= "optional";

	public static final String ARCHITECTURE_ALL 	= "all";
	
    private static final String DEB_AR_MAGIC_FILE      = "debian-binary";
    /**
     * Format version stored as the content of the first ar member; the trailing newline is part of
     * the content.
     */
    private static final String DEB_AR_MAGIC_CONTENTS  = "2.0\n";
    private static final String DEB_AR_DATA_FILE       = "data.tar.gz";
    private static final String DEB_AR_CONTROL_FILE    = "control.tar.gz";
    private static final String IPK_CONTROL_FILE       = "control";

    private static final String CONTROL_FIELD_PACKAGE        = "Package";
    private static final String CONTROL_FIELD_VERSION        = "Version";
    private static final String CONTROL_FIELD_PRIORITY       = "Priority";
    private static final String CONTROL_FIELD_SECTION        = "Section";
    private static final String CONTROL_FIELD_ARCHITECTURE   = "Architecture";
    private static final String CONTROL_FIELD_DEPENDS        = "Depends";
    private static final String CONTROL_FIELD_CONFLICTS      = "Conflicts";
    private static final String CONTROL_FIELD_REPLACES       = "Replaces";
    private static final String CONTROL_FIELD_INSTALLED_SIZE = "Installed-Size";
    private static final String CONTROL_FIELD_MAINTAINER     = "Maintainer";
    private static final String CONTROL_FIELD_DESCRIPTION    = "Description";
    
    private static final String[] PRIORITIES = {
        "required", "important", "standard", "optional", "extra" };

    private static final String[] SECTIONS = {
        "admin", "base", "comm", "editors", "extras", "games",
        "graphics", "kernel", "libs", "misc", "net", "text", "web", "x11" };

    // These must match to the defined constants above and need to appear in the same order
    private final String[] CONTROL_FIELDS = {
            CONTROL_FIELD_PACKAGE,
            CONTROL_FIELD_VERSION,
            CONTROL_FIELD_SECTION,
            CONTROL_FIELD_PRIORITY,
            CONTROL_FIELD_ARCHITECTURE,
            
            /* optional fields */
            CONTROL_FIELD_DEPENDS,
            CONTROL_FIELD_CONFLICTS,
            CONTROL_FIELD_REPLACES,
            CONTROL_FIELD_INSTALLED_SIZE,
            CONTROL_FIELD_MAINTAINER,
            CONTROL_FIELD_DESCRIPTION };
    
    /**
     * The default permissions for newly created files/directories.  You may
     * override these on a file-by-file basis if necessary.  File type values
     * are only defined for regular files.  Unix umask values are not used
     * during package creation.
     */
    private static final int STANDARD_FILE_MODE = 0100644;

    /**
     * package-id         = name
     * name               = component ( "." component ) *
     * component          = alphanum ( alphanum | "+" | "-" ) *
     */
    private static final Pattern NAME_PATTERN = Pattern.compile( "[\\p{Lower}\\p{Digit}][\\p{Lower}\\p{Digit}+.-]+" );
    
    /**
     * Minimum package id length. Versions take the form
     * [Epoch:]Upstream-Version[-Debian-Version].
     */
    private static final int MIN_PACKAGE_ID_LENGTH = 2;
    /**
     * Must start with a digit; letters, '.', '+' and '~' may follow, but '-' may not.
     */
    private static final Pattern UPSTREAM_VERSION_PATTERN = 
            Pattern.compile( "[\\p{Digit}][\\p{Alnum}.+~]*" );
    /**
     * One or more characters; '-' is not allowed, since '-' separates it from the upstream
     * version.
     */
    private static final Pattern DEBIAN_VERSION_PATTERN =
            Pattern.compile( "[\\p{Alnum}+.~]+" );
    private static final String DEFAULT_DEBIAN_VERSION = "1";
    private static final int DEFAULT_EPOCH = 0;
    
	/**
	 * <tt>local-part@(domain\.)+tld</tt>, where the tld is 2-3 lower case letters, the domain is
	 * restricted to lower case alphanumerics and <tt>-</tt>, and the local-part
	 * to lower-case alphanumerics, <tt>_</tt> and <tt>-</tt>,
	 * e.g. <tt>jane_doe@mail.example</tt>
	 */
    private static final String ADDRESS_PATTERN =
        "[_a-z0-9-]+(\\.[_a-z0-9-]+)*@" + // local-part
        "[a-z0-9-]+(\\.[a-z0-9-]+)*" + // (domain\.)+
        "(\\.[a-z]{2,3})"; // tld
	
    /**
     * Size of buffer to use when reading data to be added to archive.
     */
    private static final int READ_BUFFER_SIZE = 16384;
    
    /**
     * The package id. Must match the following regular expr:
     * "[\\p{Lower}\\p{Digit}][\\p{Lower}\\p{Digit}+.-]+".  Must be at least 
     * 2 characters and must end in a letter or a digit.
     */
    private String name;

    /**
     * The upstream version.  Must match reg expr: "[\\p{Digit}][\\p{Alnum}.+~]*"
     */
    private String version;
    
    /**
     * The package architecture, e.g. "all".
     */
    private String architecture;
    
    /**
     * The package maintainer, in the format: Maintainer Name &lt;name@email&gt;
     */
    private String maintainer;
    
    /**
     * A human readable description of the package.
     */
    private String description;

    /**
     * The section of the package.
     *
     * @see #SECTIONS
     */
    private String section = DEFAULT_SECTION;
    
    /**
     * The priority of the package.
     *
     * @see #PRIORITIES
     */
    private String priority = DEFAULT_PRIORITY;
    
    /**
     * The package's manifest.
     */
    private Manifest manifest;

    /**
     * Map storing custom (optional) fields specified by the package owner.
     */
    private Map<String, String> customFields = new HashMap<String, String>();
    
    /**
     * The time that this package was built. Unit is milliseconds.
     */
    private long timestamp;

    /**
     * Sets the package id and validates it against allowed package id patterns.
     *
     * @param name a valid package id
     * @throws PackageBuilderException package id does not match the provided patterns
     */
    public void setName(String name) throws PackageBuilderException {
    	// A length of 0 or 1 is reported with this message instead of the pattern message.
    	if (name.length() < MIN_PACKAGE_ID_LENGTH) {
    		throw new PackageBuilderException("Package name must be at least " + MIN_PACKAGE_ID_LENGTH + " characters long. "
    				+ "name=[" + name + "]");
    	}
        // The pattern already needs two or more characters, and its first character must be a
        // lowercase letter or a digit.
        if ( ! NAME_PATTERN.matcher( name ).matches() ) {
            throw new PackageBuilderException( "Package name must match the pattern. "
                    + "name=[" + name + "] pattern=[" + NAME_PATTERN.pattern() + "]" );
        }
        // The pattern allows '+', '.' and '-' anywhere after the first character, so the last
        // character is checked separately. For example, "foo-" fails here.
        if (! Character.isLetterOrDigit(name.charAt(name.length()-1))) {
        	throw new PackageBuilderException("Package name must end with letter or digit. name=[" + name + "]");
        }
        this.name = name;
    }

    /**
     * Sets the version and validates against allowed version patterns.
     *
     * @param version a valid upstream version
     * @throws PackageBuilderException version does not match the provided patterns
     */
    public void setVersion(String version) throws PackageBuilderException {
        // Only the upstream form is accepted here, so an epoch or a Debian revision is rejected.
        // Use the three-argument overload for those.
        if ( ! UPSTREAM_VERSION_PATTERN.matcher( version ).matches() ) {
            throw new PackageBuilderException( "Upstream version must match the pattern. "
                    + "version=[" + version + "] pattern=[" + UPSTREAM_VERSION_PATTERN.pattern() + "]" );
        }
        this.version = version;
    }
    
    /**
     * Sets the version and validates it against allowed version patterns.
     *
     * @param upstreamVersion a valid upstream version
     * @param debianVersion a valid debian version
     * @param epoch zero or greater
     * @throws PackageBuilderException a version does not match its pattern or epoch is less than zero
     */
    public void setVersion(String upstreamVersion, String debianVersion, int epoch) throws PackageBuilderException {
        if ( ! UPSTREAM_VERSION_PATTERN.matcher( upstreamVersion ).matches() ) {
            throw new PackageBuilderException( "Upstream version must match the pattern. "
                        + "version=[" + upstreamVersion + "] pattern=[" + UPSTREAM_VERSION_PATTERN.pattern() + "]" );
        }
        if ( ! DEBIAN_VERSION_PATTERN.matcher( debianVersion ).matches() ) {
            throw new PackageBuilderException( "Debian version must match the pattern. "
                        + "version=[" + debianVersion + "] pattern=[" + DEBIAN_VERSION_PATTERN.pattern() + "]" );
        }
        // Checked after both patterns, so a bad version string is reported ahead of a negative
        // epoch.
        if ( epoch < 0 ) {
            throw new PackageBuilderException( "Epoch must be greater than or equal to zero." );
        }
        StringBuilder buffer = new StringBuilder();
        // Default parts are left out of the string. ("1.2.3", "1", 0) gives "1.2.3", and ("1.2.3",
        // "2", 1) gives "1:1.2.3-2".
        if ( epoch != DEFAULT_EPOCH ) {
            buffer.append( epoch ).append( ':' );
        }
        buffer.append( upstreamVersion );
        // Only the exact string "1" is dropped; "01" is kept as "-01".
        if ( ! debianVersion.equals( DEFAULT_DEBIAN_VERSION ) ) {
            buffer.append( '-' ).append( debianVersion );
        }
        this.version = buffer.toString();
    }

    /**
     * Sets the architecture.
     * @param architecture A valid architecture string
     * @throws PackageBuilderException
     */
    public void setArchitecture(String architecture) throws PackageBuilderException {
        // TODO: Should we add some generic validation
        // based on the data that exists in the uname command architectures?
        this.architecture = architecture;
    }

    /**
     * Sets the maintainer information.
     * @param name The name
     * @param address The address
     * @throws PackageBuilderException name contains a period, or address is not a valid RFC822 address (does not match the regex pattern)
     */
    public void setMaintainer(String name, String address) throws PackageBuilderException {
    	// A name with a period is rejected, even one such as an initial followed by a dot.
    	if (name.contains(".")) {
    		throw new PackageBuilderException("Maintainer name may not contain a period. " +
    				"name=[" + name + "].");
    	}
    	// Matching is done on a lowercased copy, but the address is stored in its original case.
    	// Top-level domains longer than three letters are rejected.
    	if (! Pattern.matches(ADDRESS_PATTERN, address.toLowerCase())) {
    		throw new PackageBuilderException("Email is not a valid RFC822 address. " + "email=[" + address +"]");
    	}
    	
        // Stored as "Name <address>", the form written to the Maintainer field.
        this.maintainer = name + " <" + address + ">";
    }

    /**
     * Sets the description.
     * @param description The description
     * @throws PackageBuilderException description contains a newline or tab character.
     */
    public void setDescription(String description) throws PackageBuilderException {
    	// Newlines and tabs are refused because the Description field must fit on one control
    	// line.
    	if (description.contains("\n") || description.contains("\t")) {
    		throw new PackageBuilderException("Description cannot contain newlines or tabs. description=[" + description + "].");
    	}
    	
        this.description = description;
    }

    /**
     * Sets the priority field. The built-in priority constants may be used
     * here.
     *
     * @param priority
     * @see #PRIORITIES
     * @throws PackageBuilderException priority is not one of the pre-defined values in {@link #PRIORITIES}.
     */
    public void setPriority(String priority) throws PackageBuilderException {
        // A null priority resets to "optional". An unknown value throws and keeps the previous
        // priority.
        if (priority == null) {
            this.priority = DEFAULT_PRIORITY;
            return;
        }
        for (String p : PRIORITIES) {
            if (p.equals(priority)) {
                this.priority = priority;
                return;
            }
        }
        throw new PackageBuilderException(
                "priority must be one of: " + Arrays.deepToString(PRIORITIES));
    }

    /**
     * Sets the section field. The built-in section constants may be used
     * here.
     *
     * @param section The package's section
     * @see #SECTIONS
     * @throws PackageBuilderException section is not one of the pre-defined values in {@link #SECTIONS}.
     */
    public void setSection(String section) throws PackageBuilderException {
        // A null section resets to "misc". An unknown value throws and keeps the previous section.
        if (section == null) {
            this.section = DEFAULT_SECTION;
            return;
        }
        for (String s : SECTIONS) {
            if (s.equals(section)) {
                this.section = section;
                return;
            }
        }
        throw new PackageBuilderException(
                "section must be one of: " + Arrays.deepToString(SECTIONS));
    }

    /**
     * Sets the value of an optional (custom) field specified by the package owner.
     *
     * @param field     The field name
     * @param value     The field value
     * @see #CONTROL_FIELDS
     * @throws PackageBuilderException field matches a built-in field in {@link #CONTROL_FIELDS}.
     */
    public void setCustomField(String field, String value) throws PackageBuilderException {
        // Every name in CONTROL_FIELDS is reserved, including the optional ones. Setting an
        // existing custom field again replaces its value.
        for (String f : CONTROL_FIELDS) {
            if (f.equals(field)) {
                throw new PackageBuilderException("field " + field + " conflicts with built-in field");
            }
        }
        this.customFields.put(field, value);
    }

    /**
     * Sets the manifest for this package.
     * @param manifest
     */
    public void setManifest(Manifest manifest) {
        this.manifest = manifest;
    }

    /** 
     * Sets the timestamp that will be used for files in the ipk.  
     * @param timestamp The time to use in milliseconds.  Zero indicates that 
     * "current time" will be used.
     */
    public void setTimeStamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Requires name, version and architecture. For example, "foo.bar", "1.0" and "all" give
     * "foo.bar_1.0_all.ipk". An epoch puts its colon into the filename.
     */
    public String getDefaultFilename() throws PackageBuilderException {
        if (name == null) {
            throw new PackageBuilderException("package id not set");
        }
        if (version == null) {
            throw new PackageBuilderException("package version not set");
        }
        if (architecture == null) {
            throw new PackageBuilderException("package architecture not set");
        }
        return new StringBuilder()
        	.append(name)
        	.append("_")
            .append(version)
            .append("_")
            .append(architecture)
            .append(".")
            .append(IPK_FILE_EXTENSION)
            .toString();
    }
    
    /**
     * Generates binary .ipk package in given output directory.
     * This overwrites the file of the same name if it exists.
     * Uses the default filename: [package-id]_[package-version]_[architecture].ipk
     *
     * @param outputDir Directory where to save to resulting .ipk file.
     * @return IPK File
     * @throws PackageBuilderException
     *         if package cannot be generated
     * @see #getDefaultFilename()
     */
    public File createPackage( File outputDir ) throws PackageBuilderException {
        return createPackage( outputDir, getDefaultFilename() );
    }

    /**
     * Generates binary .ipk package in given output directory and with the specified
     * filename. This overwrites the file of the same name if it exists.
     * @param outputDir Directory where to save to resulting .ipk file.
     * @param filename Filename of the resulting .ipk file.
     * @return IPK File
     * @throws PackageBuilderException
     *         if package cannot be generated
     */
    public File createPackage( File outputDir, String filename ) throws PackageBuilderException {
    	// All required fields are checked before any temp file is created, so a validation failure
    	// writes nothing.
    	if (!outputDir.exists()) {
    		throw new PackageBuilderException("Directory \"" + outputDir + "\" does not exist");
    	}
    	if (name == null) {
	        throw new PackageBuilderException( "package id not set" );
        }
        if (version == null) {
            throw new PackageBuilderException( "package version not set" );
        }
        if (architecture == null) {
            throw new PackageBuilderException( "package architecture not set" );
        }
        if (maintainer == null) {
        	throw new PackageBuilderException("package maintainer not set");
        }
        if (description == null) {
        	throw new PackageBuilderException("package description not set");
        }
        if (manifest == null) {
            throw new PackageBuilderException( "package manifest not set" );
        }
        
        // The path is normalized, so a filename containing ".." can resolve outside outputDir.
        final File destIpk = new File(new Path(outputDir.getAbsolutePath())
        	.append(filename)
        	.normalize()
        	.getCompletePathAsString());
        
        // A timestamp of zero means "now". The same build time stamps the control entry, every
        // data entry and every ar member.
        final long buildTime = timestamp != 0 ? timestamp : System.currentTimeMillis();
        
        /* create the data.tar.gz first */
        long totalDataSize = 0;
        File dataTarFile = null;
        boolean success = false;
        try {        	
        	// Temporary files go into outputDir, so the final rename only moves a file within the
        	// target directory.
        	dataTarFile = File.createTempFile("datatgz", null, outputDir);
        	// deleteOnExit covers any temp file that an unexpected runtime exception would leave
        	// behind; the finally blocks handle the checked failures.
        	dataTarFile.deleteOnExit();
        	totalDataSize = createDataTgz(dataTarFile, manifest, buildTime);    	   
        	success = true;        	
        }
        catch (IOException e) {
        	throw new PackageBuilderException(e);
        }
        finally {
        	// Only a failed step removes its partial file here; on success the file is still
        	// needed by the later steps.
        	if (!success && dataTarFile != null) {
        		dataTarFile.delete();
        	}
        }
        
        /* create the control.tar.gz second */
        success = false;
        File controlTarFile = null;
        try {
        	controlTarFile = File.createTempFile("controltgz", null, outputDir);
        	controlTarFile.deleteOnExit();
        	createControlTgz(controlTarFile, totalDataSize, buildTime);
        	success = true;
        }
        catch (IOException e) {
        	throw new PackageBuilderException(e);
        }
        finally {
        	// From this point dataTarFile is always non-null, because the first block either set
        	// it or threw.
        	if (!success) {
        		dataTarFile.delete();
        		if (controlTarFile != null) {
        			controlTarFile.delete();
        		}
        	}
        }
        
        /* create the archive third */
        success = false;
        File archiveFile = null;
        try {
        	archiveFile = File.createTempFile("archive", null, outputDir);
        	archiveFile.deleteOnExit();        	
        	createArchive(archiveFile, controlTarFile, dataTarFile, buildTime);
        	// The final rename overwrites any existing file with the same name.
        	FileUtil.rename(archiveFile, destIpk, true);        	
        	success = true;
        }
        catch (IOException e) {
        	throw new PackageBuilderException(e);
        }
        catch (ArchiveException ae) {
        	throw new PackageBuilderException(ae);
        }
        finally {
        	// Both intermediate archives are removed whether or not the final step succeeds; they
        	// are never part of the result.
        	dataTarFile.delete();
        	controlTarFile.delete();
        	if (!success) {
        		if (archiveFile != null) {
        			archiveFile.delete();
        		}
        		// On any failure the destination is deleted too, so no partial package is left
        		// under the final name.
        		destIpk.delete();        	
        	}
        }
        
        return destIpk;
    }
    
    /**
     * Returns the contents of the control file as a String.
     * 
     * @param installedSize The decompressed package size in bytes.
     * 
     * @return The control file as a string.
     * 
     * @throws PackageBuilderException
     */
    private String generateControlFile(long installedSize) 
    throws PackageBuilderException {
        StringBuilder buffer = new StringBuilder();
        
        /* convert the size to kilobytes, rounding up */
        long installedSizeInKB = (installedSize + 1023) / 1024;
        String installedSizeString = String.valueOf(installedSizeInKB);
        
        // Fields are written in CONTROL_FIELDS order. A field whose value is null is left out, so
        // Depends, Conflicts and Replaces never appear from this loop.
        for( String field : CONTROL_FIELDS ) {            
            String value = null;
            if( field.equals( CONTROL_FIELD_PACKAGE ) ) {
                value = name;
            }
            else if( field.equals( CONTROL_FIELD_VERSION ) ) {
                value = version;
            }
            else if( field.equals( CONTROL_FIELD_SECTION ) ) {
                value = section;
            }
            else if( field.equals( CONTROL_FIELD_PRIORITY ) ) {
                value = priority;
            }
            else if( field.equals( CONTROL_FIELD_ARCHITECTURE ) ) {
                value = architecture;
            }
            else if( field.equals( CONTROL_FIELD_MAINTAINER ) ) {
                value = maintainer;
            }
            else if( field.equals( CONTROL_FIELD_DESCRIPTION ) ) {
                value = description;
            }
            else if( field.equals( CONTROL_FIELD_INSTALLED_SIZE ) ) {
                value = installedSizeString;
            }
            
            // Each line has the form "Field: value\n". setDescription keeps newlines out, so every
            // value stays on one line.
            if ( value != null) {
                buffer.append( field + ": " + value );
                buffer.append( '\n' );
            }
        }
        
        // HashMap iteration order is not stable, so custom fields are sorted by name. They always
        // follow the built-in fields.
        Set<String> keys = customFields.keySet();
        String[] array = keys.toArray( new String[keys.size()] );
        Arrays.sort(array);
        
        for( String key : array ) {
            String value = customFields.get( key );
            buffer.append( key + ": " + value );
            buffer.append( '\n' );
        }
        return buffer.toString();
    }
    
    /**
     * Creates a TAR entry and adds it to the specified output stream
     * for the given file and input stream. The data is compressed
     * on the fly, not in its entirety after the TAR has been closed.
     * This should be transparent to the caller.
     *
     * @param out   The tar output stream
     * @param path  The path where the tar entry file is placed
     * @param input The tar entry data
     * @param perms The unix-like file permissions
     * @param modTime  The entry's time of last modification
     * @param size The input data size in bytes
     *
     * @throws java.io.IOException
     */
    private void createFileEntry(TarOutputStream out, Path path, 
                                 InputStream input, Permissions perms, 
                                 long modTime, long size) 
    throws IOException {
        // Entry names are made relative, e.g. "usr/bin/x" becomes "./usr/bin/x".
        Path p = new Path( "./" ).append(path.normalize());
        String name = p.getPathAsString();
        TarEntry entry = new TarEntry( name );
        entry.setUserId(perms.getUserId());
        entry.setGroupId(perms.getGroupId());
        entry.setUserName(perms.getUserName());
        entry.setGroupName(perms.getGroupName());
        // regular file type bit
        entry.setMode(perms.getMode() | 0x8000);
        entry.setModTime(modTime);
        // The size goes into the tar header before the data, so it must equal the number of bytes
        // the input stream yields.
        entry.setSize(size);
        
        if (LogUtil.getLogger().isLoggable(Level.FINE)) {
            String message = String.format(
                "creating tar entry for %s [%d %d:%d %d]",
                entry.getName(), perms.getMode(), perms.getUserId(), 
                perms.getGroupId(), size);
            LogUtil.getLogger().fine(message);
        }

        out.putNextEntry(entry);

        byte[] buf = new byte[READ_BUFFER_SIZE];        
        int len;
        // Copies in READ_BUFFER_SIZE chunks until end of stream; the stream is left open for the
        // caller.
        while ((len = input.read(buf)) != -1) {
            out.write(buf, 0, len);
        }

        out.closeEntry();
    }
    
    /**
     * Creates a tar entry for the specified directory and write it to the 
     * given output stream.
     * 
     * @param out   The tar output stream
     * @param path  The path to the directory file
     * @param perms The unix-like file permissions
     * @param modTime  The entry's time of last modification
     * 
     * @throws IOException
     */
    private void createDirectoryEntry(TarOutputStream out, Path path, 
                                      Permissions perms, long modTime) 
    throws IOException {
        Path p = new Path( "./" ).append(path.normalize());
        // The trailing slash marks the entry as a directory, e.g. "./usr/lib/".
        String name = p.getPathAsString() + "/";
        TarEntry entry = new TarEntry( name );        
        entry.setUserId(perms.getUserId());
        entry.setGroupId(perms.getGroupId());
        entry.setUserName(perms.getUserName());
        entry.setGroupName(perms.getGroupName());        
        // directory type bit
        entry.setMode(perms.getMode() | 0x4000);
        entry.setModTime(modTime);
        entry.setSize(0);
        
        if (LogUtil.getLogger().isLoggable(Level.FINE)) {
            String message = String.format(
                "creating tar entry for %s [%d %d:%d]",
                entry.getName(), perms.getMode(), perms.getUserId(), 
                perms.getGroupId());
            LogUtil.getLogger().fine(message);
        }
        
        out.putNextEntry(entry);
        out.closeEntry();
    }
    
    public static class FileEntry implements ArchiveEntry {
        protected final String path;
        protected final File file;
        protected final long modTime;

        public FileEntry(String path, File file, long modTime) {
            this.path = path;
            this.file = file;
            this.modTime = modTime;
        }
                
        /* (non-Javadoc)
         * @see com.belraria.webos.ar.ArchiveEntry#getPath()
         */
        public String getPath() {
            return path;
        }

        /* (non-Javadoc)
         * @see com.belraria.webos.ar.ArchiveEntry#getInputStream()
         */
        public InputStream getInputStream() throws IOException {
            return new FileInputStream(file);
        }

        /* (non-Javadoc)
         * @see com.belraria.webos.ar.ArchiveEntry#getSize()
         */
        public long getSize() {
            // The length is read when called, so the file must not change between sizing and
            // reading.
            return file.length();
        }

        /* (non-Javadoc)
         * @see com.belraria.webos.ar.ArchiveEntry#getUserId()
         */
        public int getUserId() {
            // Every ar member is owned by uid 0 and gid 0 with STANDARD_FILE_MODE, whatever the
            // source file has.
            return 0;
        }

        /* (non-Javadoc)
         * @see com.belraria.webos.ar.ArchiveEntry#getGroupId()
         */
        public int getGroupId() {
            return 0;
        }

        /* (non-Javadoc)
         * @see com.belraria.webos.ar.ArchiveEntry#getMode()
         */
        public int getMode() {
            return STANDARD_FILE_MODE;
        }

        /* (non-Javadoc)
         * @see com.belraria.webos.ar.ArchiveEntry#getModTime()
         */
        public long getModTime() {
            return modTime;
        }
    }
    
    public static class FileEntryFromString extends FileEntry {
        protected final String contents;
        
        public FileEntryFromString(String path, String contents, long modTime) {
            // There is no backing file, so both getInputStream and getSize are overridden; the
            // inherited versions would dereference the null file.
            super(path, null, modTime);
            this.contents = contents;
        }
        
        @Override
        public InputStream getInputStream() throws IOException {
            // Characters outside ASCII are replaced with '?' by getBytes. getSize uses the same
            // encoding, so the two still agree.
            byte[] input = contents.getBytes("ASCII");
            return new ByteArrayInputStream(input);
        }

        @Override
        public long getSize() {
            try {
                return contents.getBytes("ASCII").length;
            } 
            catch (UnsupportedEncodingException e) {
                // should never happen
                throw new RuntimeException("unsupported character encoding: ASCII");
            }
        }        
    }
    
    /**
     * Creates the data.tar.gz archive file for the package from the manifest.
     * 
     * @param tgzFile The archive file to create.
     * @param manifest The java representation of the package's manifest file.
     * @param modTime The build time.
     * 
     * @return The size in bytes of the decompressed package (sum of all
     * files/directories, does not include directory overhead of the filesystem).
     * 
     * @throws IOException
     */
    private long createDataTgz(File tgzFile, Manifest manifest, 
                               long modTime) 
    throws IOException {

        if (LogUtil.getLogger().isLoggable( Level.FINE) ) {
            LogUtil.getLogger().fine( "creating data tar " + tgzFile.getAbsolutePath() );
        }
        
        TarOutputStream dataTarStream = null;
        long totalDataSize = 0;
        
        try { 
            dataTarStream = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(tgzFile)));
            dataTarStream.setLongFileMode(TarOutputStream.LONGFILE_GNU);
        
            Path dot = new Path( "." );        
            Path[] files = manifest.getFileLayout();
            
            for (Path path : files) {
                /* skip the root directory "./" even if the manifest lists it */
                if (path.normalize().equals(dot)) {
                    continue;
                }             
                
                Contents contents = manifest.getContents(path);
                Permissions perms = manifest.getPermissions(path);
                // If the manifest has no permissions for a path, defaults are chosen by whether it
                // is a file or a directory.
                if (perms == null) {
                    /* in case the manifest is missing a permissions entry, 
                     * we set the default permissions here based on the file type.
                     */
                    perms = contents.isFile() ? 
                        Permissions.DEFAULT_FILE : Permissions.DEFAULT_DIR;
                }
                
                if (contents.isFile()) {
                    InputStream input = contents.getInputStream();
                    try {
                        createFileEntry(dataTarStream, path, input,
                                        perms, modTime, contents.getSize());
                    }
                    finally {
                        input.close();
                    }
                    
                    /* keep track of the total uncompressed data size. */
                    totalDataSize += contents.getSize();
                } 
                else { 
                    createDirectoryEntry(dataTarStream, path, perms, modTime);
                }
            }        
                    
            if (LogUtil.getLogger().isLoggable(Level.FINE)) {
                LogUtil.getLogger().fine("totalDataSize: " + totalDataSize);
            }   
            // A failure to write the end of the archive fails the build; finally closes quietly.
            dataTarStream.close();
        }
        finally {
            if (dataTarStream != null) {
                try {
                    dataTarStream.close();
                } catch (IOException e) { }
            }
        }
        
        return totalDataSize;
    }
    
    /**
     * Creates the control.tar.gz archive file for the package.
     * 
     * @param tgzFile The archive file to create.
     * @param totalDataSize The decompressed size of the package
     * @param modTime The modification time of the control file.
     * 
     * @throws IOException
     * @throws PackageBuilderException
     */
    private void createControlTgz(File tgzFile, long totalDataSize, 
                                  long modTime)     
    throws IOException, PackageBuilderException {

        if (LogUtil.getLogger().isLoggable( Level.FINE) ) {
            LogUtil.getLogger().fine( "creating control tar " + tgzFile.getAbsolutePath() );
        }
        
        /* first generate control file contents */
        String contents = generateControlFile(totalDataSize);   
        
        /*
         * now generate control.tar.gz from control file contents.
         */
        TarOutputStream controlTarStream = null;
        try {
            controlTarStream = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(tgzFile)));        
            controlTarStream.setLongFileMode(TarOutputStream.LONGFILE_GNU);
            
            // The control file is encoded as ASCII, so its size and stream bytes come from the
            // same encoding.
            StringContents data = new StringContents(contents, "ASCII", modTime);
            Permissions perms = Permissions.DEFAULT_FILE;
            // Stored in the archive as "./control".
            createFileEntry(controlTarStream, new Path(IPK_CONTROL_FILE), 
                            data.getInputStream(), perms, data.getModTime(), 
                            data.getSize());
            controlTarStream.close();
        }
        finally {
            if (controlTarStream != null) {
                try {
                    controlTarStream.close();
                } catch (IOException ioe) { /* ignore */ }
            }
        }
    }
    
    private void createArchive(File ipkFile, File controlTgz, File dataTgz, 
                               long modTime) 
    throws IOException, ArchiveException {

        if (LogUtil.getLogger().isLoggable( Level.FINE) ) {
            LogUtil.getLogger().fine( "creating archive " + ipkFile.getAbsolutePath() );
        }
        
        Archive archive = null;

        try {
            archive = new Archive(ipkFile);
            
            if (LogUtil.getLogger().isLoggable( Level.FINE) ) {
                LogUtil.getLogger().fine( "creating archive entry for " + DEB_AR_MAGIC_FILE );
            }
            
            // Archive member order is debian-binary, then control.tar.gz, then data.tar.gz;
            // package tools read the format version from the first member.
            archive.appendEntry(new FileEntryFromString(DEB_AR_MAGIC_FILE, DEB_AR_MAGIC_CONTENTS, 
                                                        modTime));
            
            if (LogUtil.getLogger().isLoggable( Level.FINE) ) {
                LogUtil.getLogger().fine( "creating archive entry for " + DEB_AR_CONTROL_FILE );
            }
            
            archive.appendEntry(new FileEntry(DEB_AR_CONTROL_FILE, controlTgz, modTime));
            
            if (LogUtil.getLogger().isLoggable( Level.FINE) ) {
                LogUtil.getLogger().fine( "creating archive entry for " + DEB_AR_DATA_FILE );
            }
            
            archive.appendEntry(new FileEntry(DEB_AR_DATA_FILE, dataTgz, modTime));
            // A failure to flush the archive fails the build before it is renamed.
            archive.close();
        }
        finally {
            if (archive != null) {
                try {
                    archive.close();
                } catch (IOException ioe) { /* ignore */ }
            }
        }
    }
}
