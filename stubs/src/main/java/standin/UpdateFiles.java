package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the update server www.boardplay.example, which can't be had.
 * It answers what gupdate asks for under /update/, built at request time
 * from the folder it is given:
 *
 *   folder/core<N>/...   the files of /update/core<N>.zip
 *   folder/v<N>/...      the files of /update/v<N>.zip
 *
 * /update/version answers the highest N that has a folder v<N>, as plain
 * digits. A zip holds the files below its folder as "dir/name" entries,
 * and, as ordinary zip tools write them, a "dir/" entry for each
 * subfolder. Anything else answers 404.
 *
 * gupdate is pointed at it by the JVM's proxy setting only:
 *   java -cp stubs/target/classes standin.UpdateFiles <port> <folder>
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> -cp 002_part/target/classes gupdate
 */
public class UpdateFiles implements HttpHandler {
	File m_folder;

	public UpdateFiles(File folder) {
		m_folder = folder;
	}

	int version() {
		int v = 0;
		String[] names = m_folder.list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].matches("v[0-9]+") && new File(m_folder, names[i]).isDirectory())
				v = Math.max(v, Integer.parseInt(names[i].substring(1)));
		}
		return v;
	}

	public void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath();
		name = name.substring(name.lastIndexOf('/') + 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int code = 200;

		if (name.equals("version") && version() > 0) {
			out.write(("" + version()).getBytes());
		} else if (name.matches("(core|v)[0-9]+\\.zip")
				&& new File(m_folder, name.substring(0, name.length() - 4)).isDirectory()) {
			Path dir = new File(m_folder, name.substring(0, name.length() - 4)).toPath();
			List<Path> files;
			try (var walk = Files.walk(dir)) {
				files = walk.filter(p -> !p.equals(dir)).sorted().collect(Collectors.toList());
			}
			ZipOutputStream zip = new ZipOutputStream(out);
			for (Path p : files) {
				String entry = dir.relativize(p).toString().replace(File.separatorChar, '/');
				zip.putNextEntry(new ZipEntry(Files.isDirectory(p) ? entry + "/" : entry));
				if (!Files.isDirectory(p))
					zip.write(Files.readAllBytes(p));
				zip.closeEntry();
			}
			zip.close();
		} else {
			code = 404;
			out.write("not found".getBytes());
		}

		ex.sendResponseHeaders(code, out.size());
		OutputStream os = ex.getResponseBody();
		os.write(out.toByteArray());
		os.close();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.out.println("usage: java standin.UpdateFiles <port> <folder>");
			System.exit(1);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/update/", new UpdateFiles(new File(args[1])));
		server.start();
		System.out.println("Update server stand-in on port " + args[0] + ", serving " + args[1]);
	}
}
