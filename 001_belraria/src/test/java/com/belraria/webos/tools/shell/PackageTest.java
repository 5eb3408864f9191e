/*
 * Builds packages with palm-package from app folders made by AppFolders and reads them back with
 * Ipk to check the ar members, tar entries, file modes, rewritten files and packageinfo.json. Each
 * test gets a fresh app com.example.hello 1.0.0 and an empty output folder, and pack adds the -o
 * option pointing there. Further tests cover services and accounts, the check and v1 options, the
 * exclusion options, fixed modification times and argument errors.
 */
package com.belraria.webos.tools.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.apache.tools.tar.TarEntry;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageTest {
	/**
	 * Prefixes of entry names in data.tar.gz: one for the app's files, one for its
	 * packageinfo.json.
	 */
	private static final String APP_DIR = "./usr/palm/applications/com.example.hello/";
	private static final String PKG_DIR = "./usr/palm/packages/com.example.hello/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File out;
	private File app;

	@Before
	public void setUp() throws Exception {
		out = tmp.newFolder("out");
		app = AppFolders.app(tmp.getRoot(), "com.example.hello", "1.0.0");
	}

	private ShellRunner pack(String... args) {
		String[] all = new String[args.length + 3];
		all[0] = "palm-package";
		all[1] = "-o";
		all[2] = out.getPath();
		System.arraycopy(args, 0, all, 3, args.length);
		return ShellRunner.run(all);
	}

	@Test
	public void packagesAnApp() throws Exception {
		// APP_DIR is 42 characters, so APP_DIR plus this 111-character folder plus /long.js makes
		// a 161-character entry name, past the 100 bytes of a plain tar name field.
		String longDir = "d".repeat(60) + "/" + "e".repeat(50);
		AppFolders.write(app, longDir + "/long.js", "x");
		// package.properties sets the mode of source/a.js and must not itself be packaged.
		AppFolders.write(app, "package.properties", "filemode.755 = source/a.js\n");
		// Only the framework script path gets rewritten; app.js stays relative.
		AppFolders.write(app, "two.html", "<script src=\"app.js\"></script><script src=\"enyo/1.0/framework/enyo.js\"></script>\n");
		// Run once before counting, so descriptors opened only on a first run are already in the
		// count.
		pack(app.getPath());
		int open = new File("/proc/self/fd").list().length;
		ShellRunner r = pack(app.getPath());
		assertEquals(r.err, 0, r.exit);
		// /proc/self/fd lists this JVM's open descriptors; an unchanged count means the run left
		// no more files open than before.
		assertEquals("open files", open, new File("/proc/self/fd").list().length);
		assertTrue(r.out.contains("creating package com.example.hello_1.0.0_all.ipk"));
		Ipk ipk = new Ipk(new File(out, "com.example.hello_1.0.0_all.ipk"));
		// The ar members come in this order: debian-binary, then control, then data.
		assertArrayEquals(new String[] { "debian-binary", "control.tar.gz", "data.tar.gz" },
				ipk.members.keySet().toArray(new String[0]));
		assertEquals("2.0\n", ipk.text("debian-binary"));
		String control = ipk.file("control.tar.gz", "./control");
		assertTrue(control, control.startsWith("Package: com.example.hello\nVersion: 1.0.0\n"));
		Map<String, TarEntry> data = ipk.entries("data.tar.gz");
		assertTrue(data.containsKey(APP_DIR + "appinfo.json"));
		assertTrue(data.containsKey(APP_DIR + "images/b.png"));
		assertTrue(data.containsKey(APP_DIR + longDir + "/long.js"));
		assertFalse(data.containsKey(APP_DIR + "package.properties"));
		// Only the permission bits are compared: 755 from package.properties, 644 for the other
		// file.
		assertEquals(0755, data.get(APP_DIR + "source/a.js").getMode() & 0777);
		assertEquals(0644, data.get(APP_DIR + "images/b.png").getMode() & 0777);
		assertEquals("<html><body>hi</body></html>\n", ipk.file("data.tar.gz", APP_DIR + "index.html"));
		assertEquals("<script src=\"app.js\"></script><script src=\"/usr/palm/frameworks/enyo/1.0/framework/enyo.js\"></script>\n",
				ipk.file("data.tar.gz", APP_DIR + "two.html"));
		JSONObject info = new JSONObject(ipk.file("data.tar.gz", PKG_DIR + "packageinfo.json"));
		assertEquals("com.example.hello", info.getString("app"));
		assertEquals("Hello", info.getString("loc_name"));
	}

	@Test
	public void packagesAppServiceAndAccount() throws Exception {
		File svc = AppFolders.service(tmp.getRoot(), "com.example.hello.service");
		File acct = AppFolders.account(tmp.getRoot(), "com.example.hello.account");
		// The -p properties override id and version, so the file name carries 2.0.0; the service
		// and account go under their own folders and are listed in packageinfo.json.
		ShellRunner r = pack("-p", "{\"id\":\"com.example.hello\"}", "-p", "{\"version\":\"2.0.0\"}",
				app.getPath(), svc.getPath(), acct.getPath());
		assertEquals(r.err, 0, r.exit);
		Ipk ipk = new Ipk(new File(out, "com.example.hello_2.0.0_all.ipk"));
		Map<String, TarEntry> data = ipk.entries("data.tar.gz");
		assertTrue(data.containsKey("./usr/palm/services/com.example.hello.service/services.json"));
		assertTrue(data.containsKey("./usr/palm/accounts/com.example.hello.account/account-template.json"));
		JSONObject info = new JSONObject(ipk.file("data.tar.gz", PKG_DIR + "packageinfo.json"));
		assertEquals("2.0.0", info.getString("version"));
		assertEquals("com.example.hello.service", info.getJSONArray("services").getString(0));
		assertEquals("com.example.hello.account", info.getJSONArray("accounts").getString(0));
	}

	@Test
	public void missingOutputFolderIsAnError() {
		// An output folder that does not exist makes the command exit 1.
		ShellRunner r = ShellRunner.run("palm-package", "-o", new File(tmp.getRoot(), "none").getPath(), app.getPath());
		assertEquals(1, r.exit);
		assertTrue(r.err, r.err.startsWith("palm-package: "));
	}

	@Test
	public void checkWritesNoPackage() {
		// --check reports problems only and writes nothing to the output folder.
		ShellRunner r = pack("--check", app.getPath());
		assertEquals(0, r.exit);
		assertTrue(r.out, r.out.contains("no problems detected"));
		assertEquals(0, out.list().length);
	}

	@Test
	public void oldFormatHasNoPackageInfo() throws Exception {
		// The v1 format packs the app files without packageinfo.json.
		ShellRunner r = pack("--use-v1-format", app.getPath());
		assertEquals(r.err, 0, r.exit);
		Map<String, TarEntry> data = new Ipk(new File(out, "com.example.hello_1.0.0_all.ipk")).entries("data.tar.gz");
		assertTrue(data.containsKey(APP_DIR + "appinfo.json"));
		assertFalse(data.containsKey(PKG_DIR + "packageinfo.json"));
	}

	@Test
	public void exclusionOptions() throws Exception {
		AppFolders.write(app, "notes/todo.txt", "x");
		AppFolders.write(app, "deep/er/skip.md", "x");
		AppFolders.write(app, ".hidden", "x");
		AppFolders.write(app, ".svn/entries", "x");
		AppFolders.write(app, "old.ipk", "x");
		// The exclude list file holds one pattern per line; *.md also hits a file two folders
		// deep.
		File list = AppFolders.write(tmp.getRoot(), "exclude.txt", "*.md\n");
		// NOTES matches the notes folder only because of --ignore-case.
		ShellRunner r = pack("--exclude", "NOTES", "--ignore-case", "-X", list.getPath(), app.getPath());
		assertEquals(r.err, 0, r.exit);
		Map<String, TarEntry> data = new Ipk(new File(out, "com.example.hello_1.0.0_all.ipk")).entries("data.tar.gz");
		assertFalse(data.containsKey(APP_DIR + "notes/todo.txt"));
		assertFalse(data.containsKey(APP_DIR + "deep/er/skip.md"));
		// Hidden files, .svn folders and .ipk files are left out by default.
		assertFalse(data.containsKey(APP_DIR + ".hidden"));
		assertFalse(data.containsKey(APP_DIR + ".svn/entries"));
		assertFalse(data.containsKey(APP_DIR + "old.ipk"));

		// Without --exclude and with the default exclusions turned off, the files left out above
		// go in again.
		r = pack("--no-exclude-hidden", "--no-exclude-vcs", "--no-exclude-ipk", app.getPath());
		assertEquals(r.err, 0, r.exit);
		data = new Ipk(new File(out, "com.example.hello_1.0.0_all.ipk")).entries("data.tar.gz");
		assertTrue(data.containsKey(APP_DIR + "notes/todo.txt"));
		assertTrue(data.containsKey(APP_DIR + ".hidden"));
		assertTrue(data.containsKey(APP_DIR + ".svn/entries"));
		assertTrue(data.containsKey(APP_DIR + "old.ipk"));
	}

	@Test
	public void modtimeStampsEveryHeader() throws Exception {
		File stamp = AppFolders.write(tmp.getRoot(), "stamp", "");
		// 1300000000000 ms is 1300000000 s: ar headers store seconds, while tar entries are read
		// back in milliseconds.
		long time = 1300000000000L;
		stamp.setLastModified(time);
		ShellRunner r = pack("--modtime", stamp.getPath(), app.getPath());
		assertEquals(r.err, 0, r.exit);
		Ipk ipk = new Ipk(new File(out, "com.example.hello_1.0.0_all.ipk"));
		for (String header : ipk.headers.values()) {
			// Bytes 16 to 27 of an ar header hold the modification time.
			assertEquals("1300000000", header.substring(16, 28).trim());
		}
		for (String member : new String[] { "control.tar.gz", "data.tar.gz" }) {
			for (TarEntry entry : ipk.entries(member).values()) {
				assertEquals(entry.getName(), time, entry.getModTime().getTime());
			}
		}
		// A stamp file that does not exist fails with exit 1.
		r = pack("--modtime", new File(tmp.getRoot(), "none").getPath(), app.getPath());
		assertEquals(1, r.exit);
	}

	@Test
	public void noFolderIsMissingArguments() {
		ShellRunner r = pack();
		// No folder is a usage error with exit 2, unlike the exit 1 of the other failures.
		assertEquals(2, r.exit);
		assertTrue(r.err, r.err.startsWith("palm-package: missing arguments\n"));
	}
}
