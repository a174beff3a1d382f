/*
 * Runs the gupdate main class in a separate JVM whose working directory is one temp folder. The
 * child's HTTP proxy points at a local HttpServer that serves a second temp folder under /update/.
 * Each test seeds version.info (or leaves it out), runs the updater, and checks the exit, the
 * console output and the files left behind.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.UpdateFiles;

/** Runs gupdate as a child process against the update server stand-in (needs a display: xvfb-run -a). */
public class GupdateTest {
	@TempDir Path srv, dir;
	HttpServer server;
	Process p;

	@BeforeEach
	void startServer() throws Exception {
		write(srv.resolve("core3/img/a.gif"), "core");
		write(srv.resolve("v2/two.txt"), "two");
		write(srv.resolve("v3/three.txt"), "three");
		// Port 0 lets the system pick a free port, and run reads that port back for the proxy
		// setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/update/", new UpdateFiles(srv.toFile()));
		server.start();
	}

	@AfterEach
	void stop() {
		if (p != null) p.destroyForcibly();
		server.stop(0);
	}

	static void write(Path f, String s) throws Exception {
		Files.createDirectories(f.getParent());
		Files.writeString(f, s);
	}

	/** Starts gupdate in dir; returns whether it ended within the given seconds. */
	boolean run(int seconds) throws Exception {
		// The classpath is wherever gupdate.class was loaded from, so the child runs the same
		// compiled updater as the test.
		String cp = new File(gupdate.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The proxy properties send the child's plain HTTP requests to the local server whatever
		// host they name; merging stderr into stdout lets output() see both streams.
		p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + server.getAddress().getPort(),
				"-cp", cp, "gupdate").directory(dir.toFile()).redirectErrorStream(true).start();
		return p.waitFor(seconds, TimeUnit.SECONDS);
	}

	String output() throws Exception {
		// Only the bytes available now are read, so this never blocks; after a timed-out run the
		// process is still alive, and reading to the end of the stream would hang.
		return new String(p.getInputStream().readNBytes(p.getInputStream().available()));
	}

	@Test
	void upToDate() throws Exception {
		write(dir.resolve("version.info"), "3");
		assertTrue(run(60));
		assertTrue(output().contains("Client is up to date"));
		assertEquals(0, p.exitValue());
	}

	@Test
	void olderVersionIsUpdated() throws Exception {
		write(dir.resolve("version.info"), "1");
		assertTrue(run(60));
		assertEquals(0, p.exitValue());
		// The core3 and per-version folders all land flat in the client directory.
		assertEquals("core", Files.readString(dir.resolve("img/a.gif")));
		assertEquals("two", Files.readString(dir.resolve("two.txt")));
		assertEquals("three", Files.readString(dir.resolve("three.txt")));
		assertEquals("3", Files.readString(dir.resolve("version.info")));
	}

	@Test
	void noVersionInfoShowsError() throws Exception {
		assertFalse(run(5), "the error window waits for its Ok button");
		String out = output();
		assertTrue(out.contains("Boardplay Updater, v.3"), out);
		assertFalse(out.contains("Exception"), out); // no stack trace: the server was not asked
		assertFalse(Files.exists(dir.resolve("version.info")));
	}

	@Test
	void anErrorPageForTheVersionShowsError() throws Exception {
		// This longer context path takes precedence over /update/ for the version request and
		// answers with an HTML page instead of a number.
		server.createContext("/update/version", ex -> {
			ex.sendResponseHeaders(200, 6);
			ex.getResponseBody().write("<html>".getBytes());
			ex.close();
		});
		write(dir.resolve("version.info"), "1");
		assertFalse(run(5), "the error window waits for its Ok button");
		assertFalse(output().contains("Exception"));
		// The failed check leaves the local version unchanged.
		assertEquals("1", Files.readString(dir.resolve("version.info")));
	}
}
