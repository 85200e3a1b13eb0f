/*
 * start copies the card fixture to a temp folder, starts FTP, live and HTTP services on free
 * ports, and points system properties at them. await pumps the main looper, and insertCard and
 * copy place fixture files. All state is static, so it is shared by every test class that calls
 * start, until stop.
 */
package com.obdedex.iurive.sg;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowLooper;

import standin.StandInRecorder;

/**
 * Test helper: the stand-in recorder on this machine serving a copy of stubs/device/storage, with
 * the app's settings (device.ip, device.port, the HTTP proxy) pointed at it; and a recorder's SD card.
 */
public final class TestRecorder {
	public static StandInRecorder recorder;
	public static File storage;
	public static int livePort;
	public static int httpPort;

	/** Call before the app's code first reads util/Define (e.g. in @BeforeClass). */
	public static void start() throws Exception {
		// A temp copy, so tests that edit the served files leave the fixtures untouched.
		storage = Files.createTempDirectory("recorder").toFile();
		copy(new File("stubs/device/storage"), storage);
		recorder = new StandInRecorder(storage, new File("stubs/device/web"));
		// Port 0 lets the system choose a free port; the chosen port is returned.
		int ftp = recorder.startFtp(0);
		livePort = recorder.startLive(0);
		httpPort = recorder.startHttp(0);
		System.setProperty("device.ip", "127.0.0.1");
		System.setProperty("device.port", String.valueOf(ftp));
		// Java's HTTP proxy properties send the app's HTTP requests, whatever their host, to the
		// local HTTP service.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(httpPort));
	}

	/** Idles the main looper until done holds; fails after 20 s. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Sleeping lets worker threads progress; idling then runs what they posted to the main
			// thread.
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	public static void stop() {
		if (recorder != null) {
			recorder.stop();
		}
	}

	/** A recorder's card in the phone: stubs/device/storage copied into the external storage. */
	public static File insertCard() throws IOException {
		File card = Environment.getExternalStorageDirectory();
		copy(new File("stubs/device/storage"), card);
		return card;
	}

	public static void copy(File from, File to) throws IOException {
		Path src = from.toPath();
		try (Stream<Path> paths = Files.walk(src)) {
			// Files.walk gives a directory before its contents, so folders exist before their
			// files are copied; from itself maps to to.
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path dest = to.toPath().resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(dest);
				} else {
					Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
