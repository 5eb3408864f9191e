/*
 * JUnit tests for packaging rules, each run with a fresh folder from the TemporaryFolder rule.
 * They cover path normalization, exclusion of whole directory trees by pattern, package id and
 * version validation, and the exact bytes of an ar archive. The ar test also checks that a member
 * rejected for its name leaves nothing in the file.
 */
package com.belraria.webos.tools.packager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belraria.webos.ar.Archive;
import com.belraria.webos.ar.PathnameTooLongException;
import com.belraria.webos.ipkbuilder.Path;
import com.belraria.webos.ipkbuilder.PackageBuilder;
import com.belraria.webos.tools.validator.Validator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackagingRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Normalizes through Path and returns its string form.
	 */
	private static String normalize(String path) {
		return new Path(path).normalize().getPathAsString();
	}

	@Test
	public void normalizeResolvesDotSegments() {
		assertEquals("b", normalize("x/../b"));
		assertEquals("icon.png", normalize("images/../icon.png"));
		assertEquals("a/c", normalize("a/b/../c"));
		assertEquals("a/c", normalize("a/./b/../c"));
		// A leading ".." with nothing to cancel is dropped: "../b" becomes "b".
		assertEquals("b", normalize("../b"));
		// The empty segment between the two slashes collapses away.
		assertEquals("a/b", normalize("a//b"));
	}

	@Test
	public void patternOnAnAncestorExcludesItsWholeTree() throws Exception {
		File scan = tmp.getRoot();
		File c = new File(scan, "a/b/c");
		c.mkdirs();
		File d = new File(c, "d.txt");
		d.createNewFile();
		ExclusionFilter filter = new ExclusionFilter();
		filter.begin(scan);
		// The pattern names directory a/b with the platform separator. A file three levels below
		// it is excluded, while a/z.txt, outside it, stays included.
		filter.excludeFilePattern("a" + File.separator + "b");
		assertTrue(filter.isExcluded(scan, d, "a/b/c/d.txt"));
		assertFalse(filter.isExcluded(scan, new File(scan, "a/z.txt"), "a/z.txt"));
		filter = new ExclusionFilter();
		filter.begin(scan);
		// "B" does not match "b" until case-insensitivity is turned on, and the switch also
		// applies to patterns added before it.
		filter.excludeFilePattern("B");
		assertFalse(filter.isExcluded(scan, d, "a/b/c/d.txt"));
		filter.treatAsCaseInsensitive(true);
		assertTrue(filter.isExcluded(scan, d, "a/b/c/d.txt"));
	}

	@Test
	public void packageIdsAndVersions() {
		Validator validator = new Validator();
		assertTrue(validator.validPackageId("com.example.app-1"));
		assertFalse(validator.validPackageId("ab"));
		assertFalse(validator.validPackageId("Com.Example"));
		assertFalse(validator.validPackageId("com example"));
		assertTrue(validator.validPackageVersion("1.0.0"));
		assertFalse(validator.validPackageVersion("1.0"));
		assertFalse(validator.validPackageVersion("1..0"));
		assertFalse(validator.validPackageVersion("1.-2.0"));
		// A version with an overlong last component is rejected even though its form is otherwise
		// right.
		assertFalse(validator.validPackageVersion("1.0.99999999999"));
	}

	@Test
	public void arMemberHeaders() throws Exception {
		File file = tmp.newFile("a.ar");
		Archive archive = new Archive(file);
		// A modTime of 1300000000123 ms appears in the header as 1300000000 after division by
		// 1000; size 4 is even, so no padding follows.
		archive.appendEntry(new PackageBuilder.FileEntryFromString("debian-binary", "2.0\n", 1300000000123L));
		// Size 3 is odd, so the expected text has an extra "\n" after "abc".
		archive.appendEntry(new PackageBuilder.FileEntryFromString("odd", "abc", 0));
		try {
			// The 20-character name is rejected before any header is written, so the expected
			// output holds only two members.
			archive.appendEntry(new PackageBuilder.FileEntryFromString("a-name-over-16-chars", "", 0));
			fail();
		} catch (PathnameTooLongException e) {
			// expected
		}
		archive.close();
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
		// Mode 100644 and ids 0 come from FileEntryFromString; each field is padded with spaces to
		// its width.
		assertEquals("!<arch>\n"
				+ "debian-binary   1300000000  0     0     100644  4         `\n2.0\n"
				+ "odd             0           0     0     100644  3         `\nabc\n", text);
	}
}
