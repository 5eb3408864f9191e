/*
 * Runs palm-generate with each kind of template and checks the files it writes, the values taken
 * from -p properties, and the error cases. Most generated apps are then run through palm-validate
 * and palm-package, so a template whose files those commands reject fails here. Each test writes
 * under its own temporary folder.
 */
package com.belraria.webos.tools.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds palm-generate -t <template>, then -p with one property per entry, then the target
	 * folder; with one property the array is [palm-generate, -t, template, -p, property, folder],
	 * 1*2+4 = 6 slots. The name is relative to tmp and may be a subpath such as scenes/. that
	 * points at an existing app.
	 */
	private File generate(String template, String name, String... props) {
		File dir = new File(tmp.getRoot(), name);
		String[] args = new String[props.length * 2 + 4];
		args[0] = "palm-generate";
		args[1] = "-t";
		args[2] = template;
		for (int i = 0; i < props.length; i++) {
			args[3 + 2 * i] = "-p";
			args[4 + 2 * i] = props[i];
		}
		// The folder goes last, after the pairs that fill the slots from index 3 up to length-2.
		args[args.length - 1] = dir.getPath();
		ShellRunner r = ShellRunner.run(args);
		assertEquals(r.err, 0, r.exit);
		return dir;
	}

	/** the app passes palm-validate and palm-package */
	private void assertValidatesAndPackages(File dir) throws Exception {
		ShellRunner r = ShellRunner.run("palm-validate", dir.getPath());
		assertEquals(r.err, 0, r.exit);
		// A new folder for each call, so the count below sees only this app's package.
		File out = tmp.newFolder();
		r = ShellRunner.run("palm-package", "-o", out.getPath(), dir.getPath());
		assertEquals(r.err, 0, r.exit);
		assertEquals(1, out.list().length);
	}

	private static JSONObject json(File file) throws Exception {
		return new JSONObject(Files.readString(file.toPath()));
	}

	@Test
	public void listsTemplates() {
		ShellRunner r = ShellRunner.run("palm-generate", "-l");
		assertEquals(0, r.exit);
		String[] lines = r.out.split("\n");
		// Eight templates, one per line, each name followed by spaces and its description.
		assertEquals(8, lines.length);
		assertTrue(lines[0], lines[0].matches("enyo_multipane +An Enyo .*"));
		assertTrue(r.out, r.out.contains("\nnew_scene "));
	}

	@Test
	public void defaultIsEnyoSinglePane() throws Exception {
		File dir = new File(tmp.getRoot(), "myapp");
		ShellRunner r = ShellRunner.run("palm-generate", dir.getPath());
		assertEquals(r.err, 0, r.exit);
		// The id is com.yourdomain. plus the folder name, and the source files use that name with
		// a capital letter, Myapp.
		assertEquals("com.yourdomain.myapp", json(new File(dir, "appinfo.json")).getString("id"));
		for (String f : new String[] { "framework_config.json", "index.html", "depends.js", "source/Myapp.js", "source/Myapp.css" }) {
			assertTrue(f, new File(dir, f).isFile());
		}
		assertTrue(new File(dir, "images").isDirectory());
		assertTrue(Files.readString(new File(dir, "index.html").toPath()).contains("enyo.js"));
		assertValidatesAndPackages(dir);
	}

	@Test
	public void enyoMultiPaneAndSplitView() throws Exception {
		for (String template : new String[] { "enyo_multipane", "enyo_splitview" }) {
			// substring(5) drops enyo_, so enyo_multipane writes into multipane and kind becomes
			// Multipane.
			File dir = generate(template, template.substring(5));
			String kind = template.substring(5, 6).toUpperCase() + template.substring(6);
			assertTrue(new File(dir, "source/" + kind + ".js").isFile());
			// depends.js must list the stylesheet named after the kind.
			assertTrue(Files.readString(new File(dir, "depends.js").toPath()).contains("source/" + kind + ".css"));
			assertValidatesAndPackages(dir);
		}
	}

	@Test
	public void mojoApps() throws Exception {
		File dir = generate("new_app", "plain");
		assertTrue(new File(dir, "app/assistants/stage-assistant.js").isFile());
		// The stylesheet is named after the folder: plain.css.
		assertTrue(new File(dir, "stylesheets/plain.css").isFile());
		assertTrue(new File(dir, "icon.png").length() > 0);
		// A new app starts with a single sources.json entry.
		assertEquals(1, new JSONArray(Files.readString(new File(dir, "sources.json").toPath())).length());
		assertValidatesAndPackages(dir);

		dir = generate("hello_app", "hello");
		assertTrue(Files.readString(new File(dir, "app/views/first/first-scene.html").toPath()).contains("Hello"));
		JSONArray sources = new JSONArray(Files.readString(new File(dir, "sources.json").toPath()));
		// hello_app adds a second entry whose scenes value names the first scene.
		assertEquals("first", sources.getJSONObject(1).getString("scenes"));
		assertValidatesAndPackages(dir);

		dir = generate("new_multistage_app", "multi");
		assertTrue(new File(dir, "app/assistants/app-assistant.js").isFile());
		assertTrue(new File(dir, "app/assistants/main-assistant.js").isFile());
		sources = new JSONArray(Files.readString(new File(dir, "sources.json").toPath()));
		// The second entry of the multistage app points at the main assistant.
		assertEquals("app/assistants/main-assistant.js", sources.getJSONObject(1).getString("source"));
		assertValidatesAndPackages(dir);
	}

	@Test
	public void addsScenes() throws Exception {
		File dir = generate("new_app", "scenes");
		// scenes/. and scenes both name the app made above, so both scenes go into it.
		generate("new_scene", "scenes/.", "{\"name\":\"detail\"}");
		generate("hello_scene", "scenes", "{\"name\":\"second one\"}");
		String assistant = Files.readString(new File(dir, "app/assistants/detail-assistant.js").toPath());
		// The scene name detail becomes DetailAssistant, and second one becomes the folder
		// second-one.
		assertTrue(assistant, assistant.startsWith("function DetailAssistant() {"));
		assertTrue(new File(dir, "app/views/detail/detail-scene.html").isFile());
		assertTrue(new File(dir, "app/views/second-one/second-one-scene.html").isFile());
		JSONArray sources = new JSONArray(Files.readString(new File(dir, "sources.json").toPath()));
		// One entry from new_app plus one per added scene, with detail at index 1.
		assertEquals(3, sources.length());
		assertEquals("app/assistants/detail-assistant.js", sources.getJSONObject(1).getString("source"));
		assertEquals("detail", sources.getJSONObject(1).getString("scenes"));
		assertValidatesAndPackages(dir);

		// new_scene without a name property fails with exit 1.
		ShellRunner r = ShellRunner.run("palm-generate", "-t", "new_scene", dir.getPath());
		assertEquals(1, r.exit);
		assertTrue(r.err, r.err.contains("scene name must be specified"));
	}

	@Test
	public void propertiesGoIntoTheApp() throws Exception {
		// The two -p objects are merged; the escaped quotes in the title come back as plain quotes
		// in appinfo.json.
		File dir = generate("new_app", "props", "{\"id\":\"com.acme.app\",\"title\":\"Acme \\\"App\\\"\"}",
				"{\"version\":\"2.1.0\",\"vendor\":\"Acme\"}");
		JSONObject info = json(new File(dir, "appinfo.json"));
		assertEquals("com.acme.app", info.getString("id"));
		assertEquals("Acme \"App\"", info.getString("title"));
		assertEquals("2.1.0", info.getString("version"));
		assertEquals("Acme", info.getString("vendor"));

		// An id with a space and capital letters is refused.
		ShellRunner r = ShellRunner.run("palm-generate", "-p", "{\"id\":\"Bad Id\"}", new File(tmp.getRoot(), "bad").getPath());
		assertEquals(1, r.exit);
		assertEquals("palm-generate: invalid app id\n", r.err);
		// Broken JSON fails before the target folder is made.
		r = ShellRunner.run("palm-generate", "-p", "{bad", new File(tmp.getRoot(), "bad").getPath());
		assertEquals(1, r.exit);
		assertFalse(new File(tmp.getRoot(), "bad").exists());
	}

	@Test
	public void dryRunAndOverwrite() throws Exception {
		File dir = new File(tmp.getRoot(), "dry");
		// --dry-run exits 0 but creates nothing.
		ShellRunner r = ShellRunner.run("palm-generate", "--dry-run", dir.getPath());
		assertEquals(0, r.exit);
		assertFalse(dir.exists());

		generate("new_app", "dry");
		// Generating over an existing app fails at appinfo.json unless -f is given; with -f the
		// new title replaces the old one.
		r = ShellRunner.run("palm-generate", "-t", "new_app", "-p", "{\"title\":\"Other\"}", dir.getPath());
		assertEquals(1, r.exit);
		assertTrue(r.err, r.err.endsWith("appinfo.json already exists\n"));
		r = ShellRunner.run("palm-generate", "-f", "-t", "new_app", "-p", "{\"title\":\"Other\"}", dir.getPath());
		assertEquals(0, r.exit);
		assertEquals("Other", json(new File(dir, "appinfo.json")).getString("title"));
	}
}
