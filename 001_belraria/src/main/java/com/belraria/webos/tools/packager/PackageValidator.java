/*
 * Checks the contents of a package before it is built, and throws ValidateException at the first
 * problem found. validate reads the package id and version and requires at least one app, service
 * or account manifest, with no more than one app. For each manifest it builds a helper, takes the
 * id it reports, rejects duplicates and then runs the helper's own checks. The three sets of ids
 * it collects are passed with the id and version to validatePkgInfo. That method checks
 * packageinfo.json against them: the id and version must match, the listed entries must match what
 * the package holds in both directions, and every id must sit under the package id.
 */
package com.belraria.webos.tools.packager;

import com.belraria.webos.ipkbuilder.Manifest;
import com.belraria.webos.tools.internal.packager.AccountsHelper;
import com.belraria.webos.tools.internal.packager.AppHelper;
import com.belraria.webos.tools.internal.packager.PackageInfoHelper;
import com.belraria.webos.tools.internal.packager.ServiceHelper;
import com.belraria.webos.tools.validator.ValidateException;
import com.belraria.webos.tools.validator.Validator;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validations checks on ipk package contents
 *
 */
public class PackageValidator {
    /**
     * Set once by the constructor. validate only reads it and keeps no other state between calls.
     */
    private PackageContents contents;

    public PackageValidator(PackageContents contents) {
        this.contents = contents;
    }

    /**
     * Perform validation checks
     *
     * @throws PackagerException
     */
    public void validate() throws PackagerException {
        // package id and version
        String id = contents.getPackageId();
        // Rejecting null here matters because validatePkgInfo later calls id.equals on this value.
        if (id == null) {
            throw new ValidateException("package id not set");
        }
        PackageInfoHelper.validatePackageId(id);

        String version = contents.getPackageVersion();
        // Same reason as for the id: validatePkgInfo calls version.equals on this value.
        if (version == null) {
            throw new ValidateException("package version not set");
        }
        PackageInfoHelper.validatePackageVersion(version);

        // must contain at least one app or service
        Manifest[] apps = contents.getApplicationFiles();
        Manifest[] services = contents.getServiceFiles();
        Manifest[] accounts = contents.getAccountFiles();
        // Account templates alone are enough to pass this check, even though the message names
        // only apps and services.
        if ((apps.length == 0) && (services.length == 0) && (accounts.length == 0)) {
            throw new ValidateException("package contains no apps or services");
        }

        // only one app allowed
        if (apps.length > 1) {
            // After this check appIds holds zero or one entry, and the subdomain rule in
            // validatePkgInfo tests appIds.size() against exactly that.
            throw new ValidateException("package contains more than one application");
        }

        // perform application checks
        Set<String> appIds = new HashSet<String>();
        // Each id is recorded before its helper's validate runs, so a duplicate id is reported
        // ahead of any content error in the second manifest.
        for (Manifest m : apps) {
            AppHelper helper = new AppHelper(m);
            AppHelper.AppDetails details = helper.getDetails();
            String appId = details.getAppId();
            // check for duplicate app ids
            if (appIds.contains(appId)) {
                throw new ValidateException("duplicate app id " + appId);
            }
            appIds.add(appId);
            helper.validate();
        }

        // perform service checks
        Set<String> serviceIds = new HashSet<String>();
        // Ids are compared as exact strings, so two service manifests that both report "com.x.svc"
        // fail on the second one.
        for (Manifest m : services) {
            ServiceHelper helper = new ServiceHelper(m);
            ServiceHelper.ServiceDetails details = helper.getDetails();
            String serviceId = details.getServiceId();
            // check for duplicate service ids
            if (serviceIds.contains(serviceId)) {
                throw new ValidateException("duplicate service id " + serviceId);
            }
            serviceIds.add(serviceId);
            helper.validate();
        }

        // perform account template checks
        Set<String> accountIds = new HashSet<String>();
        // Same pattern as for services, with the id taken from getDetails().getId() of the account
        // template.
        for (Manifest m : accounts) {
            AccountsHelper helper = new AccountsHelper(m);
            AccountsHelper.AccountDetails details = helper.getDetails();
            String acctId = details.getId();
            // check for duplicate account template ids
            if (accountIds.contains(acctId)) {
                throw new ValidateException("duplicate account id " + acctId);
            }
            accountIds.add(acctId);
            helper.validate();
        }

        // perform packageinfo checks
        Manifest pkgInfoFiles = contents.getPackageInfoFiles();
        // Runs last, because it cross-checks the three id sets that the loops above have just
        // filled.
        validatePkgInfo(pkgInfoFiles, id, version, appIds, serviceIds, accountIds);
    }

    /**
     * Validates the package id, version and app/services ids given the packageinfo.json
     *
     * @param id package id
     * @param version package version
     * @param appIds app ids
     * @param serviceIds service ids
     * @param accountIds account ids
     *
     * @throws ValidateException
     */
    private void validatePkgInfo(Manifest m, String id, String version,
                                 Set<String> appIds, Set<String> serviceIds, Set<String> accountIds) throws PackagerException {
        // check individual package info
        PackageInfoHelper helper = new PackageInfoHelper(m);
        PackageInfoHelper.PackageInfoDetails details = helper.getDetails();
        try {
            JSONObject info = details.getInfo();
            // getString throws JSONException when "id" or "version" is missing; the catch at the
            // end turns that into a packageinfo.json parse error.
            String pid = info.getString("id");
            String pver = info.getString("version");
            // check that the package ids and versions match
            if (!id.equals(pid)) {
                throw new ValidateException("package ids do not match");
            }
            if (!version.equals(pver)) {
                throw new ValidateException("package versions do not match");
            }
            // optString with a null default returns null when "app" is absent, and that is allowed
            // only when the package has no app.
            String app = info.optString("app", null);
            if (app != null) {
                if (! appIds.contains(app)) {
                    throw new ValidateException("an application with id " + '"' + app + '"' + " is not in the package");
                }
            }
            else if (!appIds.isEmpty()) {
                throw new ValidateException("app not specified in packageinfo.json");
            }
            // check for existence of services
            Set<String> foundSvcs = new HashSet<String>();
            JSONArray serviceArray = info.optJSONArray("services");
            // A missing "services" array and an empty one are handled alike: both are legal only
            // if the package has no service manifests.
            if ((serviceArray != null) && (serviceArray.length() > 0)) {
                // Gives a separate message for the case where services are listed but the package
                // has no service manifests at all.
                if (serviceIds.isEmpty()) {
                    throw new ValidateException("no services found in the package");
                }
                for (int i = 0; i < serviceArray.length(); i ++) {
                    String svcId = serviceArray.getString(i);
                    if (! serviceIds.contains(svcId)) {
                        throw new ValidateException("a service with id " + '"' + svcId + '"' + " is not in the package");
                    }
                    foundSvcs.add(svcId);
                }
            }
            else if (!serviceIds.isEmpty()) {
                throw new ValidateException("services not specified in packageinfo.json");
            }
            // check for existence of services
            Set<String> extraSvcs = new HashSet<String>(serviceIds);
            extraSvcs.removeAll(foundSvcs);
            if (!extraSvcs.isEmpty()) {
                throw new ValidateException("services " + extraSvcs.toString() + " not specified in packageinfo.json");
            }
            // check for existence of accounts
            Set<String> foundTmpls = new HashSet<String>();
            // Same rules as for services, applied to the "accounts" array and the account template
            // ids.
            JSONArray accountsArray = info.optJSONArray("accounts");
            if ((accountsArray != null) && (accountsArray.length() > 0)) {
                if (accountIds.isEmpty()) {
                    throw new ValidateException("no accounts found in the package");
                }
                for (int i = 0; i < accountsArray.length(); i ++) {
                    String acctId = accountsArray.getString(i);
                    if (! accountIds.contains(acctId)) {
                        throw new ValidateException("an account with id " + '"' + acctId + '"' + " is not in the package");
                    }
                    foundTmpls.add(acctId);
                }
            }
            else if (!accountIds.isEmpty()) {
                throw new ValidateException("accounts not specified in packageinfo.json");
            }
            // check for existence of accounts
            Set<String> extraTmpls = new HashSet<String>(accountIds);
            extraTmpls.removeAll(foundTmpls);
            if (!extraTmpls.isEmpty()) {
                throw new ValidateException("accounts " + extraTmpls.toString() + " not specified in packageinfo.json");
            }
            // check that ids belong to the package
            for (String appId : appIds) {
                // An app id must start with "<packageId>.". If it is the only app, it may also
                // equal the package id. For package "com.x", "com.x" and "com.x.app" pass, and
                // "com.xapp" fails.
                if (! (isSubDomain(appId, id) || (appId.equals(id) && (appIds.size() == 1)))) {
                    throw new ValidateException("application id " + '"' + appId + '"' + " must be subdomain of package id " + '"' + id + '"');
                }
            }
            for (String svcId : serviceIds) {
                // Services and accounts get no exception for an equal id: a service id "com.x"
                // fails for package "com.x".
                if (! isSubDomain(svcId, id)) {
                    throw new ValidateException("service id " + '"' + svcId + '"' + " must be subdomain of package id " + '"' + id + '"');
                }
            }
            for (String acctId : accountIds) {
                if (! isSubDomain(acctId, id)) {
                    throw new ValidateException("account id " + '"' + acctId + '"' + " must be subdomain of package id " + '"' + id + '"');
                }
            }
            // PackageInfoHelper's own checks run only after every cross-check above has passed.
            helper.validate();
        }
        catch (JSONException e) {
            // Catches JSON failures from any read above, including bad entries in the arrays, and
            // reports them against packageinfo.json.
            throw Validator.jsonParseException(e, "packageinfo.json");
        }
    }

    /**
     * Check if an id is a subdomain of another id
     *
     * @param id id to check
     * @param packageId id of the package
     *
     * @return true if id is a sub-domain of the packageId
     */
    private boolean isSubDomain(String id, String packageId) {
        // The added dot prevents partial-label matches. "com.xy" does not start with "com.x.", but
        // "com.x.y" does. An id equal to packageId returns false.
        String prefix = packageId + ".";
        return id.startsWith(prefix);
    }
}
