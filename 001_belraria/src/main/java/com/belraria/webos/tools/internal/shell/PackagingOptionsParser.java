/*
 * Registers the packaging options on a shared CmdLineParser when constructed, and parse later
 * reads their values into a PackagingOptions, so the caller must have the parser parse the
 * arguments between the two steps. Repeated -p values are each read as JSON and merged into one
 * properties object. Exclude patterns and -X pattern files feed one FileExclusions, wrapped in an
 * ExclusionFilter that also gets Eclipse, VCS and ipk exclusions unless turned off. A
 * FilterContainer adds hidden-file filtering, and the result holds one properties object and one
 * filter.
 */
package com.belraria.webos.tools.internal.shell;

import com.belraria.webos.tools.packager.EclipseExclusions;
import com.belraria.webos.tools.packager.ExclusionFilter;
import com.belraria.webos.tools.packager.FileExclusions;
import com.belraria.webos.tools.packager.FilterContainer;
import com.belraria.webos.tools.packager.HiddenFilesFilter;
import com.belraria.webos.tools.packager.IpkExclusions;
import com.belraria.webos.tools.packager.VersionControlExclusions;
import com.belraria.webos.util.JsonUtil;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PackagingOptionsParser {

	protected CmdLineParser parser;

	protected Logger logger;

	protected CmdLineParser.Option noExcludeEclipseOption;
	protected CmdLineParser.Option noExcludeVcsOption;
	protected CmdLineParser.Option noExcludeHiddenOption;
	protected CmdLineParser.Option noExcludeIpkOption;
	protected CmdLineParser.Option excludeFilesOption;
	protected CmdLineParser.Option excludeFromOption;
	protected CmdLineParser.Option ignoreCaseOption;
	protected CmdLineParser.Option propertyOption;

	/**
	 * The options must be added here, before the arguments are parsed, or parse would find no
	 * values for them.
	 */
	public PackagingOptionsParser(CmdLineParser parser, Logger logger) {
		this.parser = parser;
		this.logger = logger;

		this.noExcludeEclipseOption = parser.addBooleanOption("no-exclude-eclipse");
		this.noExcludeVcsOption = parser.addBooleanOption("no-exclude-vcs");
		this.noExcludeHiddenOption = parser.addBooleanOption("no-exclude-hidden");
		this.noExcludeIpkOption = parser.addBooleanOption("no-exclude-ipk");
		this.excludeFilesOption = parser.addStringOption("exclude");
		this.excludeFromOption = parser.addStringOption('X', "exclude-from");
		this.ignoreCaseOption = parser.addBooleanOption("ignore-case");
		this.propertyOption = parser.addStringOption('p', "property");
	}

	public PackagingOptions parse() throws CmdLineParser.OptionException, IOException, JSONException {
		// Each boolean flag defaults to FALSE when absent, so every built-in exclusion stays on
		// unless its no- flag is given.
		boolean noExcludeHidden = (Boolean) parser.getOptionValue(this.noExcludeHiddenOption, Boolean.FALSE);
		boolean noExcludeEclipse = (Boolean) parser.getOptionValue(this.noExcludeEclipseOption, Boolean.FALSE);
		boolean noExcludeVCS = (Boolean) parser.getOptionValue(this.noExcludeVcsOption, Boolean.FALSE);
		boolean noExcludeIpk = (Boolean) parser.getOptionValue(this.noExcludeIpkOption, Boolean.FALSE);
		boolean excludeIgnoreCase = (Boolean) parser.getOptionValue(this.ignoreCaseOption, Boolean.FALSE);
		Vector fileExclusions = parser.getOptionValues(this.excludeFilesOption);
		Vector fromExclusions = parser.getOptionValues(this.excludeFromOption);

		JSONObject properties = new JSONObject();
		// Every occurrence is collected; for example -p a -p b yields two strings, merged into
		// properties one after the other.
		Vector propertyValues = parser.getOptionValues(this.propertyOption);
		for(int i=0; i<propertyValues.size(); i++) {
			String paramStr = (String) propertyValues.get(i);
			JSONObject propertyObj = JsonUtil.parseAsJson(paramStr, true);
			// The FINEST check skips pretty-printing when it would not be logged, and a
			// JSONException from toString is ignored so logging does not stop parsing.
			if(logger.isLoggable(Level.FINEST)) try {
				logger.finest("property: " + propertyObj.toString(2));
			} catch(JSONException ignored) { }

			JsonUtil.merge(properties, propertyObj);
		}

		// Logged only when at least one property was merged.
		if(logger.isLoggable(Level.FINEST) && properties.length() > 0) try {
			logger.finest("merged object: " + properties.toString(2));
		} catch(JSONException ignored) { }

		// setup exclusion filters for packaging
		FileExclusions exclusionPatterns = new FileExclusions();

		// add exclusion filters the user specified on the command line
		for(int i=0; i<fileExclusions.size(); i++) {
			String exclude = (String) fileExclusions.get(i);
			exclusionPatterns.addFilePatterns(exclude);
		}

		// add exclusion filters from the files the user specified on the command line
		for(int i=0; i<fromExclusions.size(); i++) {
			String excludeFrom = (String) fromExclusions.get(i);
			// Each -X value is used as a path to a file holding patterns.
			exclusionPatterns.addFilePatterns(new File(excludeFrom));
		}

		// The built-in exclusions are added on top of the user patterns, and the case setting
		// below is applied after all of them are in place.
		ExclusionFilter exclusionFilter = new ExclusionFilter(exclusionPatterns);
		if(!noExcludeEclipse) exclusionFilter.addExclusion(new EclipseExclusions());
		if(!noExcludeVCS)  exclusionFilter.addExclusion(new VersionControlExclusions());
		if(!noExcludeIpk) exclusionFilter.addExclusion(new IpkExclusions());

		// check whether to handle exclusions in a case-insensitive manner
		exclusionFilter.treatAsCaseInsensitive(excludeIgnoreCase);

		// setup file filters
		FilterContainer allFilters = new FilterContainer(exclusionFilter);
		// Hidden-file filtering is a separate filter in the container, next to the exclusion
		// filter.
		if(!noExcludeHidden) allFilters.addFilter(new HiddenFilesFilter());

		// Even with no -p values an empty properties object is added, so getPackageProperties
		// returns one element.
		PackagingOptions options = new PackagingOptions();
		options.addPackageProperties(properties);
		options.addPackageFilter(allFilters);

		return options;
	}
}
