/*
 * Tests the rules the device commands rely on, without a real device. They pick one app id from a
 * user pattern, read the OS version from a folder that stands in for a device file system, check
 * Luna success replies, parse LS2 output line by line, and filter one app's entries out of a mixed
 * system log.
 */
package com.belraria.webos.tools.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belraria.webos.device.Device;
import com.belraria.webos.device.DeviceManager;
import com.belraria.webos.device.OSVersion;
import com.belraria.webos.tools.appmanager.AppManager;
import com.belraria.webos.tools.internal.logger.AppLogStreamImpl;
import com.belraria.webos.tools.internal.servicemanager.LS2Stream;
import com.belraria.webos.tools.logger.AppLogEntry;
import com.belraria.webos.tools.packagemanager.AppInfo;
import com.belraria.webos.util.ServiceUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the device commands rest on.
 */
public class DeviceRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Overrides listApps to return the given apps, so getMatchingAppId runs against a fixed list.
	 */
	private static String match(String pattern, final AppInfo... apps) throws IOException {
		AppManager appMgr = new AppManager(null) {
			@Override
			public AppInfo[] listApps() {
				return apps;
			}
		};
		return new Launch().getMatchingAppId(appMgr, pattern);
	}

	@Test
	public void appPatternMatching() throws Exception {
		AppInfo one = new AppInfo("com.example.one", "1.0.0", "Mail");
		AppInfo oneMore = new AppInfo("com.example.one.more", "1.0.0", "More Mail");
		AppInfo other = new AppInfo("com.example.other", "1.0.0", "Photos");
		// a whole id wins over the ids it is part of
		assertEquals("com.example.one", match("COM.example.one", one, oneMore, other));
		// one title match
		assertEquals("com.example.other", match("photo", one, oneMore, other));
		// matching quotes are stripped
		assertEquals("com.example.other", match("'other'", one, oneMore, other));
		// No id equals "mail" and it appears in two titles, so the lookup throws instead of
		// choosing one.
		try {
			match("mail", one, oneMore, other);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("multiple matches found for \"mail\""));
		}
	}

	@Test
	public void deviceVersionIsReadWhole() throws Exception {
		File dir = tmp.newFolder();
		new File(dir, "etc").mkdirs();
		// The version number sits among other words on the line; the test expects only 10.2.3 to
		// be taken from it.
		Files.writeString(new File(dir, "etc/palm-build-info").toPath(), "PRODUCT_VERSION_STRING=HP webOS 10.2.3 SDK\n");
		// The system property points the device manager at the temporary folder. It is cleared in
		// finally so later tests start without it.
		System.setProperty(DeviceTest.SETTING, dir.getPath());
		try {
			Device device = new DeviceManager().getMatchingDevices("standin")[0];
			assertEquals(new OSVersion(10, 2, 3), device.connect().getOSVersion());
		} finally {
			System.clearProperty(DeviceTest.SETTING);
		}
	}

	@Test
	public void lunaReplies() throws Exception {
		ServiceUtil.checkResponseSuccess(new JSONObject("{\"returnValue\":true,\"apps\":[]}"));
		// Three failures: no reply, returnValue false with errorText (the message is that text),
		// and no returnValue at all (the message includes the reply).
		String[][] cases = { { null, "no response" },
				{ "{\"returnValue\":false,\"errorText\":\"no such app\"}", "no such app" },
				{ "{}", "service call failed: {}" } };
		for (String[] c : cases) {
			try {
				ServiceUtil.checkResponseSuccess(c[0] == null ? null : new JSONObject(c[0]));
				fail(c[0]);
			} catch (IOException e) {
				assertEquals(c[1], e.getMessage());
			}
		}
		// The leading blank line is skipped, CRLF is accepted, and null marks the end of input.
		LS2Stream stream = new LS2Stream(new ByteArrayInputStream("\n{\"a\":1}\r\n{\"b\":2}".getBytes()));
		assertEquals(1, stream.readJSONObject().getInt("a"));
		assertEquals(2, stream.readJSONObject().getInt("b"));
		assertNull(stream.readJSONObject());
		try {
			// A line that is not JSON makes readJSONObject throw, quoting the line.
			new LS2Stream(new ByteArrayInputStream("luna-send: error\n".getBytes())).readJSONObject();
			fail();
		} catch (IOException e) {
			assertEquals("unexpected response: luna-send: error", e.getMessage());
		}
	}

	@Test
	public void logLines() throws Exception {
		// Five lines: only the com.x.app entries produce results, while the other app's line, the
		// daemon line and the garbage line are skipped.
		String log = "2011-06-01T10:00:00.123456Z [1234] dev user.notice LunaSysMgr: {LunaSysMgrJS}: com.x.app: Info: hello, "
				+ "file:///media/cryptofs/apps/usr/palm/applications/com.x.app/app/assistants/a.js:12\n"
				+ "2011-06-01T10:00:01.000001Z [1234] dev user.notice LunaSysMgr: {LunaSysMgrJS}: com.y.app: Info: other\n"
				+ "2011-06-01T10:00:02.000002Z [77] dev daemon.err sysmgr: not an app line\n"
				+ "garbage\n"
				+ "2011-06-01T10:00:03.000042Z [1234] dev user.notice LunaSysMgr: {LunaSysMgrJS}: com.x.app: Error: bad thing";
		AppLogStreamImpl stream = new AppLogStreamImpl(new ByteArrayInputStream(log.getBytes()), "com.x.app");
		AppLogEntry entry = stream.readLogEntry();
		assertEquals("hello", entry.getMessage());
		assertEquals("app/assistants/a.js", entry.getFile());
		assertEquals(12, entry.getLine());
		// ".123456" gives 123456 microseconds, and ".000042" later gives 42.
		assertEquals(123456, entry.getTimestamp().getMicroSec());
		entry = stream.readLogEntry();
		assertEquals("bad thing", entry.getMessage());
		// "Error" in the log is reported in lowercase.
		assertEquals("error", entry.getLevel());
		assertEquals(42, entry.getTimestamp().getMicroSec());
		// Null once the input runs out.
		assertNull(stream.readLogEntry());
	}
}
