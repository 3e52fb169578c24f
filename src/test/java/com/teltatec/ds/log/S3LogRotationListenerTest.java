/*
 * Tests S3LogRotationListener end to end. The @BeforeAll setup starts a local S3 endpoint backed
 * by a filesystem directory, plus an STS endpoint. Each test drives DirectoryServer.run with
 * name=value configuration items and file paths, captures what it prints, and reads uploaded
 * objects straight from the store as bucket/key files. Each test makes its own randomly named
 * bucket directory, so tests never see each other's objects.
 */
package com.teltatec.ds.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.Stream;

import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.DirectoryServer;
import stub.Services;

class S3LogRotationListenerTest
{
	/**
	 * These are set once in startServices and shared by every test; access and secret are
	 * ready-made items that carry the configured key pair.
	 */
	private static String identity, credential, access, secret;
	private static Path store;

	/**
	 * A non-static field, so JUnit injects a fresh directory for each test.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void startServices() throws Exception {
		Services.start();
		identity = Services.conf.getProperty("s3proxy.identity");
		credential = Services.conf.getProperty("s3proxy.credential");
		access = "access-key=" + identity;
		secret = "secret-key=" + credential;
		store = Path.of(Services.conf.getProperty("jclouds.filesystem.basedir"));
	}

	@AfterAll
	static void stopServices() throws Exception {
		Services.stop();
	}

	@Test
	void argumentRules() throws Exception {
		// The file exists but is empty, so the properties-file row below is not refused just
		// because the file is missing.
		Path properties = Files.writeString(dir.resolve("aws.properties"), "");
		// The full set of arguments parses, so each row below fails because of what it omits or
		// combines.
		parse("bucket-name=b", "bucket-path=p", "access-key=a", "secret-key=s", "role-arn=r", "role-name=n", "region=us-east-1");
		for (String[] refused : new String[][] {
			{ "access-key=a" },
			{ "bucket-name=b", "secret-key=s" },
			{ "bucket-name=b", "access-key=a", "session-token=t", "role-arn=r" },
			{ "bucket-name=b", "access-key=a", "role-name=n" },
			{ "bucket-name=b", "access-key=a", "properties-file=" + properties },
			{ "bucket-name=b", "properties-file=" + dir.resolve("missing") } }) {
			// Joining the row's items into the failure message names the row that parsed when it
			// should not have.
			assertThrows(ArgumentException.class, () -> parse(refused), String.join(" ", refused));
		}
	}

	@Test
	void uploadsRotatedFilesUnderTheBucketPath() throws Exception {
		String bucket = bucket();
		// Files are stored under their base name below bucket-path, so "access" lands at key
		// logs/ds/access, which is store/<bucket>/logs/ds/access.
		run(0, "s3-logs", "bucket-name=" + bucket, "bucket-path=logs/ds", access, secret, file("access", "a1"), file("errors", "e1"));
		assertEquals("a1", stored(bucket, "logs/ds/access"));
		assertEquals("e1", stored(bucket, "logs/ds/errors"));
	}

	@Test
	void uploadsWithEachCredentialSource() throws Exception {
		String bucket = bucket();
		// The properties file uses the accessKey/secretKey names.
		Path properties = Files.writeString(dir.resolve("aws.properties"), "accessKey=" + identity + "\nsecretKey=" + credential);
		run(0, "c", "bucket-name=" + bucket, "bucket-path=session", access, secret, "session-token=token", file("access", "session"));
		// s3proxy refuses these keys: only the role's credentials from STS can upload.
		run(0, "c", "bucket-name=" + bucket, "bucket-path=role", "access-key=refused", "secret-key=refused",
			"role-arn=arn:aws:iam::123456789012:role/uploader", "role-name=ds", file("access", "role"));
		// role-arn without role-name must still upload.
		run(0, "c", "bucket-name=" + bucket, "bucket-path=role-only", "access-key=refused", "secret-key=refused",
			"role-arn=arn:aws:iam::123456789012:role/uploader", file("access", "role-only"));
		run(0, "c", "bucket-name=" + bucket, "bucket-path=properties", "properties-file=" + properties, file("access", "properties"));
		// The AWS SDK's system-property credential provider reads these two names; they are
		// cleared in finally so later tests don't inherit them.
		System.setProperty("aws.accessKeyId", identity);
		System.setProperty("aws.secretKey", credential);
		try {
			run(0, "c", "bucket-name=" + bucket, "bucket-path=chain", file("access", "chain"));
		} finally {
			System.clearProperty("aws.accessKeyId");
			System.clearProperty("aws.secretKey");
		}
		// Each run wrote its own content under its own path, so one bucket checks all five
		// sources.
		for (String source : new String[] { "session", "role", "role-only", "properties", "chain" }) {
			assertEquals(source, stored(bucket, source + "/access"));
		}
	}

	@Test
	void failedUploadsArePrintedAndNotCounted() throws Exception {
		// The path contains no "=", so run treats it as a rotated file; the file does not exist,
		// so the upload fails and the count stays 0.
		String missing = run(0, "f", "bucket-name=" + bucket(), access, secret, dir.resolve("missing").toString());
		// No directory was made for this bucket, so the S3 endpoint answers NoSuchBucket.
		String noBucket = run(0, "f", "bucket-name=no-such-bucket", access, secret, file("access", "x"));
		assertTrue(missing.contains("No such file") && missing.contains("rotated-file-count: 0"), missing);
		assertTrue(noBucket.contains("NoSuchBucket") && noBucket.contains("rotated-file-count: 0"), noBucket);
	}

	@Test
	void reconfigurationKeepsOneMonitorEntryUntilShutDown() throws Exception {
		String first = bucket(), second = bucket();
		// The second bucket-name begins a new run of items, which goes through applyConfiguration;
		// "one" is uploaded before that change and "two" after it.
		String out = run(0, "s3-logs", "bucket-name=" + first, access, secret, file("access", "one"),
			"bucket-name=" + second, access, secret, file("errors", "two"));
		assertEquals("one", stored(first, "access"));
		assertEquals("two", stored(second, "errors"));
		// After reconfiguration, the errors file reaches only the second bucket.
		assertFalse(Files.exists(store.resolve(first).resolve("errors")));
		// One monitor entry counts both uploads across the two configurations, and finalizing
		// removes it, leaving 0.
		assertTrue(out.endsWith("monitor entries: 1\ns3-logs-monitor\n  rotated-file-count: 2\nmonitor entries: 0\n"), out);
	}

	@Test
	void regionIsKnownOrRefused() throws Exception {
		String bucket = bucket();
		run(0, "r", "bucket-name=" + bucket, "region=us-east-1", access, secret, file("access", "east"));
		assertEquals("east", stored(bucket, "access"));
		// The bad region fails the first configuration, so run prints the message and returns 1
		// before printing any monitor entries.
		assertTrue(run(1, "r", "bucket-name=" + bucket, "region=nowhere", access, secret).contains("nowhere"));
	}

	/** Parses name=value items as the server does, as --name value pairs. */
	private static void parse(String... items) throws ArgumentException {
		ArgumentParser parser = new ArgumentParser("test", "");
		new S3LogRotationListener().defineConfigArguments(parser);
		// Splitting at the first "=" only keeps later "=" signs in the value; "bucket-name=b"
		// becomes "--bucket-name", "b".
		parser.parse(Arrays.stream(items).flatMap(item -> Stream.of(("--" + item).split("=", 2))).toArray(String[]::new));
	}

	/** Runs the stand-in server and returns what it printed. */
	private static String run(int exitCode, String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The print stream flushes automatically, and the finally block restores System.out even
		// when the exit-code assertion fails.
		System.setOut(new PrintStream(out, true));
		try {
			assertEquals(exitCode, DirectoryServer.run(args));
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	private static String bucket() throws Exception {
		// A directory under the filesystem store is a bucket, and the random name keeps tests
		// apart.
		String name = "b-" + UUID.randomUUID();
		Files.createDirectories(store.resolve(name));
		return name;
	}

	private String file(String name, String content) throws Exception {
		// The returned path has no "=" in it, so run treats it as a rotated file.
		return Files.writeString(dir.resolve(name), content).toString();
	}

	private static String stored(String bucket, String key) throws Exception {
		// Slashes in a key become nested directories under the bucket directory.
		return Files.readString(store.resolve(bucket).resolve(key));
	}
}
