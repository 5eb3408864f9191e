/*
 * Test helpers that build minimal app, service and account source folders on disk as UTF-8 files.
 * Each helper returns its folder ("app", "svc" or "acct") under the given parent, so a second call
 * on the same parent overwrites the same files. Ids and versions are inserted into the JSON text
 * as they are, so callers must pass values without quotes or backslashes.
 */
package com.belraria.webos.tools.shell;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes app, service and account folders for the tests.
 */
public class AppFolders {
	public static File write(File dir, String path, String text) throws IOException {
		File file = new File(dir, path);
		// Creates missing parent folders, so nested paths such as "source/a.js" work.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static File app(File parent, String id, String version) throws IOException {
		File app = new File(parent, "app");
		write(app, "appinfo.json", "{\"id\":\"" + id + "\",\"version\":\"" + version + "\",\"vendor\":\"Example\","
				+ "\"type\":\"web\",\"main\":\"index.html\",\"title\":\"Hello\",\"icon\":\"icon.png\"}");
		// Starts with U+FEFF, giving tests an HTML file that begins with a byte-order mark.
		write(app, "index.html", "\ufeff<html><body>hi</body></html>\n");
		// The icon is an empty file; only its presence matters here.
		write(app, "icon.png", "");
		write(app, "source/a.js", "var a;\n");
		write(app, "images/b.png", "png");
		return app;
	}

	public static File service(File parent, String id) throws IOException {
		File svc = new File(parent, "svc");
		// The one declared service takes the package id as its name and has a single "hello"
		// command.
		write(svc, "services.json", "{\"id\":\"" + id + "\",\"description\":\"d\",\"services\":[{\"name\":\"" + id
				+ "\",\"description\":\"d\",\"commands\":[{\"name\":\"hello\",\"assistant\":\"HelloAssistant\"}]}]}");
		write(svc, "sources.json", "[]");
		return svc;
	}

	public static File account(File parent, String id) throws IOException {
		File acct = new File(parent, "acct");
		// The contact capability id is the template id plus ".contact".
		write(acct, "account-template.json", "{\"templateId\":\"" + id + "\",\"loc_name\":\"Hello\","
				+ "\"capabilityProviders\":[{\"capability\":\"CONTACTS\",\"id\":\"" + id + ".contact\"}]}");
		return acct;
	}
}
