/*
 * Names the fixed file names, JSON keys, property prefix and on-device install roots that the
 * packager helpers use to locate and read package contents.
 */
package com.belraria.webos.tools.internal.packager;

/**
 * Package constants.
 */
public interface PackageConstants {

  int PACKAGE_FORMAT_VERSION = 2;

  String PACKAGE_PROPERTIES_FILENAME = "package.properties";

  String PACKAGE_PROPERTIES_FILEMODE_PREFIX = "filemode.";

  String SERVICEINFO_FILENAME = "services.json";

  String SERVICEINFO_ID_PROPERTY = "id";

  String ACCOUNTINFO_FILENAME = "account-template.json";

  /**
   * Account templates keep their id under templateId, whereas service info and app info use id.
   */
  String ACCOUNTINFO_ID_PROPERTY = "templateId";

  String APPINFO_FILENAME = "appinfo.json";

  String APPINFO_VERSION_PROPERTY = "version";

  String APPINFO_ID_PROPERTY = "id";

  String SOURCES_FILENAME = "sources.json";

  String FRAMEWORK_CONFIG_FILENAME = "framework_config.json";

  String RESOURCES_FOLDERNAME = "resources";

  String STRINGS_FILENAME = "strings.json";

  String PACKAGEINFO_FILENAME = "packageinfo.json";

  String APP_INSTALL_ROOT = "/usr/palm/applications";

  String SERVICES_INSTALL_ROOT = "/usr/palm/services";

  String ACCOUNTS_INSTALL_ROOT = "/usr/palm/accounts";

  String PACKAGES_INSTALL_ROOT = "/usr/palm/packages";
}
