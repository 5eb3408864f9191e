/*
 * Collects what a package is built from: its id and version, a package-info Manifest, and lists of
 * Manifests for apps, services and accounts. The id getters read each Manifest through the
 * matching helper and return the distinct ids, in no fixed order because they pass through a
 * HashSet.
 */
package com.belraria.webos.tools.packager;

import com.belraria.webos.ipkbuilder.Manifest;
import com.belraria.webos.tools.internal.packager.AccountsHelper;
import com.belraria.webos.tools.internal.packager.AppHelper;
import com.belraria.webos.tools.internal.packager.ServiceHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PackageContents
{
	private String id;
	private String version;
	private Manifest pkgInfo;
	/**
	 * These lists keep insertion order, and the add methods do not check for repeats.
	 */
	private List<Manifest> apps = new ArrayList<Manifest>();
	private List<Manifest> services = new ArrayList<Manifest>();
	private List<Manifest> accounts = new ArrayList<Manifest>();

	public PackageContents()
	{
	}

	public void setPackageId(String id)
	{
		this.id = id;
	}

	public void setPackageVersion(String version)
	{
		this.version = version;
	}

	public void setPackageInfoFiles(Manifest manifest)
	{
		this.pkgInfo = manifest;
	}

	public void addApplicationFiles(Manifest manifest)
	{
		apps.add(manifest);
	}

	public void addServiceFiles(Manifest manifest)
	{
		services.add(manifest);
	}

	public void addAccountFiles(Manifest manifest)
	{
		accounts.add(manifest);
	}

	public String getPackageId()
	{
		return id;
	}

	public String getPackageVersion()
	{
		return version;
	}

	public Manifest getPackageInfoFiles()
	{
		return pkgInfo;
	}

	public Manifest[] getApplicationFiles()
	{
		return apps.toArray(new Manifest[apps.size()]);
	}

	public Manifest[] getServiceFiles()
	{
		return services.toArray(new Manifest[services.size()]);
	}

	public Manifest[] getAccountFiles()
	{
		return accounts.toArray(new Manifest[accounts.size()]);
	}

	/**
	 * Builds one AppHelper per app Manifest, and a PackagerException from any of them propagates
	 * with no ids returned. Two Manifests with the same app id give a single entry, so the result
	 * can be shorter than getApplicationFiles().
	 */
	public String[] getAppIds()
		throws PackagerException
	{
		Set<String> appIds = new HashSet<String>();
		for (Manifest m : apps)
		{
			AppHelper helper = new AppHelper(m);
			AppHelper.AppDetails details = helper.getDetails();
			String appId = details.getAppId();
			appIds.add(appId);
		}

		return appIds.toArray(new String[appIds.size()]);
	}

	/**
	 * Works like getAppIds, but reads the service Manifests through ServiceHelper.
	 */
	public String[]	getServiceIds()
		throws PackagerException
	{
		Set<String> serviceIds = new HashSet<String>();
		for (Manifest m : services)
		{
			ServiceHelper helper = new ServiceHelper(m);
			ServiceHelper.ServiceDetails details = helper.getDetails();
			String serviceId = details.getServiceId();
			serviceIds.add(serviceId);
		}

		return serviceIds.toArray(new String[serviceIds.size()]);
	}

	/**
	 * Works like getAppIds, but reads the account Manifests through AccountsHelper and takes each
	 * id from getId().
	 */
	public String[] getAccountIds()
		throws PackagerException
	{
		Set<String> accountIds = new HashSet<String>();
		for (Manifest m : accounts)
		{
			AccountsHelper helper = new AccountsHelper(m);
			AccountsHelper.AccountDetails details = helper.getDetails();
			String acctId = details.getId();
			accountIds.add(acctId);
		}

		return accountIds.toArray(new String[accountIds.size()]);
	}
}
