/*
 * Checks palm-validate in-process through ShellRunner, on app folders built by AppFolders inside a
 * fresh temporary folder for each test. A valid app with a well-formed sources.json exits 0 and
 * reports no problems. Three broken apps each exit 1 with their own message on standard error: an
 * appinfo.json without a title, an id containing a space and punctuation, and a sources.json that
 * is an object rather than an array.
 */
package com.belraria.webos.tools.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void goodAppHasNoProblems() throws Exception {
		File app = AppFolders.app(tmp.getRoot(), "com.example.hello", "1.0.0");
		AppFolders.write(app, "sources.json", "[{\"source\":\"app/assistants/a.js\"}]");
		ShellRunner r = ShellRunner.run("palm-validate", app.getPath());
		assertEquals(r.err, 0, r.exit);
		assertTrue(r.out, r.out.contains("no problems detected"));
	}

	@Test
	public void badAppsFail() throws Exception {
		File app = AppFolders.app(tmp.getRoot(), "com.example.hello", "1.0.0");
		AppFolders.write(app, "appinfo.json", "{\"id\":\"com.example.hello\",\"version\":\"1.0.0\",\"vendor\":\"V\","
				+ "\"type\":\"web\",\"main\":\"index.html\"}");
		ShellRunner r = ShellRunner.run("palm-validate", app.getPath());
		assertEquals(1, r.exit);
		assertTrue(r.err, r.err.startsWith("palm-validate: missing required property \"title\""));

		// newFolder gives each broken app its own parent, away from the first app's folder.
		app = AppFolders.app(tmp.newFolder(), "Bad Id!", "1.0.0");
		r = ShellRunner.run("palm-validate", app.getPath());
		assertEquals(1, r.exit);
		assertTrue(r.err, r.err.contains("name=[Bad Id!]"));

		app = AppFolders.app(tmp.newFolder(), "com.example.hello", "1.0.0");
		AppFolders.write(app, "sources.json", "{\"source\":\"a.js\"}");
		r = ShellRunner.run("palm-validate", app.getPath());
		assertEquals(1, r.exit);
		assertTrue(r.err, r.err.startsWith("palm-validate: JSON error in "));
	}
}
