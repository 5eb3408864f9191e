/*
 * Implements the package command, which validates application directories and builds ipk packages
 * from them. parse first turns the options into a merged JSON property object, an optional
 * timestamp and a chain of file filters. It returns 1 on a malformed property, timestamp file or
 * exclusion file before any directory is read. Packaging then runs PackageConfig, PackageScanner,
 * PackageValidator and Packager in that order. By default all directories go into one package,
 * while --use-v1-format builds each directory as its own package; --check stops after validation
 * in both modes.
 */
package com.belraria.webos.tools.shell;

import com.belraria.webos.shell.MessageConsole;
import com.belraria.webos.tools.packager.EclipseExclusions;
import com.belraria.webos.tools.packager.ExclusionFilter;
import com.belraria.webos.tools.packager.FileExclusions;
import com.belraria.webos.tools.packager.FilterContainer;
import com.belraria.webos.tools.packager.HiddenFilesFilter;
import com.belraria.webos.tools.packager.IpkExclusions;
import com.belraria.webos.tools.packager.PackageConfig;
import com.belraria.webos.tools.packager.PackageContents;
import com.belraria.webos.tools.packager.PackageFilter;
import com.belraria.webos.tools.packager.PackageScanner;
import com.belraria.webos.tools.packager.PackageValidator;
import com.belraria.webos.tools.packager.Packager;
import com.belraria.webos.tools.packager.PackagerException;
import com.belraria.webos.tools.packager.VersionControlExclusions;
import com.belraria.webos.tools.validator.ValidateException;
import com.belraria.webos.util.JsonUtil;
import com.belraria.webos.util.ResourceLoader;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Package extends Command {
    
    private static final String USAGE_PATH = "package-usage.txt";
    
    /**
     * -o/--outdir, which defaults to the current working directory. It must exist and be a
     * writable directory, otherwise packaging throws before any scanning.
     */
    protected CmdLineParser.Option outputDirOption;
    
    /**
     * Each of the four no-exclude flags switches off one default filter: Eclipse, version-control
     * or ipk exclusions, or the hidden-files filter. All of them are on unless their flag is
     * given.
     */
    protected CmdLineParser.Option noExcludeEclipseOption;

    protected CmdLineParser.Option noExcludeVcsOption;

    protected CmdLineParser.Option noExcludeHiddenOption;
        
    protected CmdLineParser.Option noExcludeIpkOption;
        
    /**
     * --exclude may be repeated. Each value goes to FileExclusions.addFilePatterns as a pattern
     * string.
     */
    protected CmdLineParser.Option excludeFilesOption;

    /**
     * -X/--exclude-from may be repeated. Each value names a file of patterns, and one that can't
     * be read ends parse with 1.
     */
    protected CmdLineParser.Option excludeFromOption;
	
    /**
     * Set on the exclusion filter only; the hidden-files filter is added separately and doesn't
     * receive this setting.
     */
    protected CmdLineParser.Option ignoreCaseOption;
    
    /**
     * --check validates the scanned contents and reports success without writing a package.
     */
    protected CmdLineParser.Option checkOption;
    
    /**
     * -p/--property may be repeated. Each value is parsed as JSON and merged into one object that
     * PackageConfig receives.
     */
    protected CmdLineParser.Option propertyOption;
    
    /**
     * --modtime names an existing file whose last-modified time becomes the package timestamp.
     */
    protected CmdLineParser.Option timestampOption;
    
    /**
     * Packages each app directory separately using the v1 layout.
     */
    protected CmdLineParser.Option v1FormatOption;

    /**
     * Trims the usage resource and replaces every ${command}. It logs the failure and returns null
     * when the resource can't be read.
     */
    protected String getUsageText() {
        try {
            ResourceLoader resLoader = new ResourceLoader(Package.class);
            String usage = resLoader.getResourceAsString(USAGE_PATH).trim();
            usage = usage.replaceAll("\\$\\{command\\}", getCommand());
            return usage;
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "error reading usage", e);
            return null;
        }
    }
    
    /**
     * Registers this command's options after the base ones; parse reads every field set here, so
     * this must run first.
     */
    protected void addParserOptions(CmdLineParser parser) {
    	super.addParserOptions(parser);
    	    	
    	outputDirOption = parser.addStringOption('o', "outdir");
    	
    	noExcludeEclipseOption = parser.addBooleanOption("no-exclude-eclipse");
    	noExcludeVcsOption = parser.addBooleanOption("no-exclude-vcs");
    	noExcludeHiddenOption = parser.addBooleanOption("no-exclude-hidden");
    	noExcludeIpkOption = parser.addBooleanOption("no-exclude-ipk");
    	
    	excludeFilesOption = parser.addStringOption("exclude");
    	excludeFromOption = parser.addStringOption('X', "exclude-from");
    	
    	ignoreCaseOption = parser.addBooleanOption("ignore-case");
    	checkOption = parser.addBooleanOption("check");
    	propertyOption = parser.addStringOption('p', "property");
    	timestampOption = parser.addStringOption("modtime");
    	v1FormatOption = parser.addBooleanOption("use-v1-format");
    }

	/**
	 * Returns the same codes as super.parse: CONTINUE_PARSING to continue, 2 for usage errors, 1
	 * for failures, and 0 on success.
	 */
	@SuppressWarnings("unchecked")
    public int parse(String[] args) throws CmdLineParser.OptionException {
		int result = super.parse(args);
		if (result != CONTINUE_PARSING) {
			return result;
		}
				
		Logger logger = getLogger();
		CmdLineParser parser = getParser();
		MessageConsole console = getConsole();
		
		boolean validateOnly = (Boolean) parser.getOptionValue(checkOption, Boolean.FALSE);

		boolean noExcludeHidden = (Boolean) parser.getOptionValue(noExcludeHiddenOption, Boolean.FALSE);
		boolean noExcludeEclipse = (Boolean) parser.getOptionValue(noExcludeEclipseOption, Boolean.FALSE);
		boolean noExcludeVCS = (Boolean) parser.getOptionValue(noExcludeVcsOption, Boolean.FALSE);
		boolean noExcludeIpk = (Boolean) parser.getOptionValue(noExcludeIpkOption, Boolean.FALSE);
		boolean excludeIgnoreCase = (Boolean) parser.getOptionValue(ignoreCaseOption, Boolean.FALSE);
		boolean v1Format = (Boolean) parser.getOptionValue(v1FormatOption, Boolean.FALSE);		
		
		Vector<String> fileExclusions = parser.getOptionValues(excludeFilesOption);
		Vector<String> fromExclusions = parser.getOptionValues(excludeFromOption);		
		String outputDir = (String) parser.getOptionValue(outputDirOption);
		// The output directory is only checked for existence and writability later, in packageit
		// or packageAsV1.
		if (outputDir == null) {
		    outputDir = System.getProperty("user.dir");
		}
		  
		JSONObject properties = new JSONObject();
		Vector<String> propertyValues = parser.getOptionValues(propertyOption);
		// Values are merged into properties in command-line order, and a single malformed value
		// fails the whole command with 1.
		for (int i = 0; i < propertyValues.size(); i++) {
			String paramStr = propertyValues.get(i);
			try {
				JSONObject propertyObj = JsonUtil.parseAsJson(paramStr, true);
				// The level check skips the pretty-printing whenever finest logging is off.
				if (logger.isLoggable(Level.FINEST)) {
		            try {
						logger.finest("property: " + propertyObj.toString(2));
					} catch (JSONException e) {
						// ignore; intended for debug
					}
		        }
				JsonUtil.merge(properties, propertyObj);
			}
			catch (JSONException e) {
				logger.log(Level.SEVERE, "error parsing properties", e);
				console.error(e, true, false);
				return 1;
			}
		}
		if (logger.isLoggable(Level.FINEST) && properties.length() > 0) {
            try {
				logger.finest("merged object: " + properties.toString(2));
			} catch (JSONException e) {
				// ignore; intended for debug
			}
        }

		// 0 means no timestamp was requested. Both packaging methods call setTimestamp only for a
		// nonzero value.
		long modTime = 0;
		String modTimeFile = (String) parser.getOptionValue(timestampOption);
        if (modTimeFile != null) {
        	File mf = new File(modTimeFile);
        	if (!mf.exists()) {
				logger.log(Level.SEVERE, "file \"" + modTimeFile + "\" does not exist");
                console.error("The file \"" + modTimeFile + "\" does not exist", true, false);
                return 1;
            }
        	// File.lastModified returns 0 when the time can't be read. That case is reported as
        	// its own error, so 0 keeps meaning "not set".
        	modTime = mf.lastModified();
        	if (modTime == 0) {
				logger.log(Level.SEVERE, "could not read modtime of file \"" + modTimeFile + "\"");
                console.error("could not read modtime of file \"" + modTimeFile + "\"", true, false);
                return 1;
            }
        }

        // Patterns from --exclude and from every --exclude-from file all land in this one set,
        // which backs the ExclusionFilter.
        FileExclusions exclusionPatterns = new FileExclusions();
		
		for (int i = 0; i < fileExclusions.size(); i++) {
			String exclude = fileExclusions.get(i);
			exclusionPatterns.addFilePatterns(exclude);
		}
		
		for (int i = 0; i < fromExclusions.size(); i++) {
			String excludeFrom = fromExclusions.get(i);
			try {
				exclusionPatterns.addFilePatterns(new File(excludeFrom));
			} catch (IOException e) {
				 console.error(e, true, false);
	                return 1;
			}
		}

		// The default exclusion sets are added to the user's patterns unless their --no-exclude
		// flag was given.
		ExclusionFilter exclusionFilter = new ExclusionFilter(exclusionPatterns);
		if (!noExcludeEclipse) {
			exclusionFilter.addExclusion(new EclipseExclusions());
		}
		if (!noExcludeVCS) {
			exclusionFilter.addExclusion(new VersionControlExclusions());
		}
		if (!noExcludeIpk) {
			exclusionFilter.addExclusion(new IpkExclusions());
		}
		exclusionFilter.treatAsCaseInsensitive(excludeIgnoreCase);

		// The combined filter is attached unchanged to every source directory, in both the default
		// and the v1 mode.
		FilterContainer allFilters = new FilterContainer(exclusionFilter);
		if (!noExcludeHidden) {
			allFilters.addFilter(new HiddenFilesFilter());
		}

		// rest of the arguments should be app directories
		String [] appDirs = parser.getRemainingArgs();
		// Every remaining argument is taken as an app directory.
		if (appDirs.length > 0) {
			try {
				List<File> dirs = new ArrayList<File>();
				for (String d : appDirs) {
					dirs.add(new File(d));
				}
				
				File outDir = new File(outputDir);
				
				// Directories are packaged one at a time in argument order, so a failure in one
				// stops the rest without undoing packages already written.
				if (v1Format) {
					for (File dir : dirs) {
						packageAsV1(properties, outDir, allFilters,
								validateOnly, modTime, dir);
					}
				}
				else {
					// Default layout: all directories become sources of a single package.
					packageit(properties, outDir, allFilters,
							validateOnly, modTime, dirs.toArray(new File[dirs.size()]));
				}
				return 0;
			}
			catch (JSONException e) {
				logger.log(Level.SEVERE, "validation error", e);
				console.error(e, true, false);
				return 1;
			} catch (IOException e) {
				logger.log(Level.SEVERE, "validation error", e);
				console.error(e, true, false);
				return 1;
			} catch (PackagerException e) {
				logger.log(Level.SEVERE, "package error", e);
				console.error(e, true, false);
				return 1;
			}
		}
		// no app dirs were provided but other args were
		else if (args.length > 0) {
			// Options without any app directory are a usage error (2); an empty argument array
			// falls through to CONTINUE_PARSING.
			console.error("missing arguments", true, true);
			return 2;
		}
		
        return CONTINUE_PARSING;
    }

    /**
     * Checks the output directory, adds every folder as a source with the same filter, then scans
     * and validates the combined contents. It writes one package unless validateOnly is set.
     * Output-directory problems are thrown as ValidateException before any scanning.
     */
    private void packageit(JSONObject properties, File outputDir, PackageFilter filter, 
    		boolean validateOnly, long modTime, File... folders) throws JSONException,
    		PackagerException, IOException {

    	if (!outputDir.exists()) {
    		throw new ValidateException("\"" + outputDir + "\" does not exist");
    	}
    	if (!outputDir.isDirectory() || !outputDir.canWrite()) {
    		throw new ValidateException("\"" + outputDir + "\" is not a writable directory");
    	}
    	
    	PackageConfig config = new PackageConfig();
		config.setProperties(properties);
		for (File f : folders) {
			config.addSource(f, filter);
		}
		
		PackageScanner scanner = new PackageScanner(config);
		PackageContents contents = scanner.readContents();

		PackageValidator validator = new PackageValidator(contents);
		// Validation happens before a Packager is created, so a failed check means this method
		// writes nothing.
		validator.validate();
	
		if (validateOnly) {
			console.message("no problems detected");
			return;
		}
		
	
		Packager packager = new Packager(contents);
		// 0 is the "no --modtime" value from parse, so in that case setTimestamp isn't called.
		if (modTime != 0) {
			packager.setTimestamp(modTime);
		}
		// The file name is read before createPackage so the message can announce it first.
		String ipkName = packager.getIpkFilename();
		console.message("creating package " + ipkName + " in " + outputDir);
		packager.createPackage(outputDir);
    }
    
    /**
     * Same steps as packageit but for a single directory, and it writes the package with
     * createV1Package. parse calls it once per directory when --use-v1-format is set.
     */
    private void packageAsV1(JSONObject properties, File outputDir, PackageFilter filter,
    		boolean validateOnly, long modTime, File appDir) throws JSONException,
    		PackagerException, IOException {
    
    	if (!outputDir.exists()) {
    		throw new ValidateException("\"" + outputDir + "\" does not exist");
    	}
    	if (!outputDir.isDirectory() || !outputDir.canWrite()) {
    		throw new ValidateException("\"" + outputDir + "\" is not a writable directory");
    	}
    	
    	PackageConfig config = new PackageConfig();
		config.setProperties(properties);
		config.addSource(appDir, filter);
		
		PackageScanner scanner = new PackageScanner(config);
		PackageContents contents = scanner.readContents();

		PackageValidator validator = new PackageValidator(contents);
		validator.validate();
	
		if (validateOnly) {
			console.message("no problems detected");
			return;
		}
		
	
		Packager packager = new Packager(contents);
		if (modTime != 0) {
			packager.setTimestamp(modTime);
		}
		String ipkName = packager.getIpkFilename();
		console.message("creating package " + ipkName + " in " + outputDir);
		packager.createV1Package(outputDir);
    }

}
