/*
 * Runs Updater_2 end to end against a local HTTP server that serves a version text and a small
 * game download. A security manager turns System.exit into a SecurityException, so a test can
 * catch the exit and check its status. The answer helper clicks dialog buttons from a background
 * thread while main blocks on them. The tests cover a matching version, a declined update, an
 * accepted update and a download that stops short.
 */
package Updater;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class Updater_2Test {

	static final String published = "Tiny Ferdinand\nV2.0\n";
	static final byte[] jar = { 'P', 'K', 3, 4 };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	File game;
	static String at;

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below to build the links.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			// "/Version" gets the published text; every other path, including "/cut", gets the
			// four jar bytes.
			byte[] body = path.equals("/Version") ? published.getBytes() : jar;
			// "/cut" promises a byte more than it sends, as a dropped connection does.
			x.sendResponseHeaders(200, body.length + (path.equals("/cut") ? 1 : 0));
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		at = "http://127.0.0.1:" + server.getAddress().getPort();
		// Points the version and game links at this server for every test.
		System.setProperty("updater.link", at + "/Version");
		System.setProperty("updater.gameLink", at + "/Tiny%20Ferdinand.jar");
	}

	@Before
	public void catchExit() {
		game = new File(folder.getRoot(), "Tiny Ferdinand.jar");
		System.setSecurityManager(new SecurityManager() {
			// Allows every other permission, so only exiting is blocked.
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				// Carries the status in the message, so a test can assert "exit 0".
				throw new SecurityException("exit " + status);
			}
		});
	}

	@After
	public void allowExit() {
		// Removes the manager so later code can exit normally again.
		System.setSecurityManager(null);
	}

	// The updater joins its folder and Version.txt with "\\": on this machine that names a file beside the folder.
	void run(String installed) throws Exception {
		Updater_2.main(new String[] { new File(folder.getRoot(), "game").getPath(), installed, game.getPath() });
	}

	// Clicks the buttons, one each, as the dialogs holding them show.
	static void answer(String... keys) {
		new Thread(() -> {
			for (String key : keys) {
				// Reads the label from the current look and feel, so "yes" matches the text of
				// OptionPane.yesButtonText.
				String text = UIManager.getString("OptionPane." + key + "ButtonText");
				AbstractButton button = null;
				// Polls every 100 ms until a showing window holds the button; an interrupt ends
				// the thread.
				while (button == null) {
					for (Window w : Window.getWindows()) {
						if (w.isShowing() && button == null) {
							button = find(w, text);
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
				// Clicks on the event thread, as Swing requires.
				SwingUtilities.invokeLater(button::doClick);
			}
		}).start();
	}

	static AbstractButton find(Container c, String text) {
		for (Component k : c.getComponents()) {
			// Depth-first search of nested containers; the first match wins.
			AbstractButton b = k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()) ? (AbstractButton) k
					: k instanceof Container ? find((Container) k, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	@Test(timeout = 30000)
	public void sameVersionStops() throws Exception {
		try {
			// Expects "v2.0" to match the published "V2.0" despite the differing case.
			run("v2.0");
			fail("no stop");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		}
		// Version.txt gets the published text even when no update happens.
		assertEquals(published, new String(Files.readAllBytes(new File(folder.getRoot(), "game\\Version.txt").toPath())));
		assertFalse(game.exists());
	}

	@Test(timeout = 30000)
	public void declinedUpdateStops() throws Exception {
		answer("no");
		try {
			run("1.0");
			fail("no stop");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		}
		assertFalse(game.exists());
	}

	@Test(timeout = 30000)
	public void acceptedUpdateDownloadsGame() throws Exception {
		answer("yes", "ok");
		run("1.0");
		assertArrayEquals(jar, Files.readAllBytes(game.toPath()));
	}

	@Test(timeout = 30000)
	public void cutDownloadKeepsGame() throws Exception {
		// Existing game bytes must survive the failed download unchanged.
		Files.write(game.toPath(), published.getBytes());
		System.setProperty("updater.gameLink", at + "/cut");
		answer("yes");
		try {
			run("1.0");
			fail("no error");
		} catch (IOException e) {
			assertEquals("Download cut off", e.getMessage());
		} finally {
			// Restores the normal link so later tests download the full jar.
			System.setProperty("updater.gameLink", at + "/Tiny%20Ferdinand.jar");
		}
		assertEquals(published, new String(Files.readAllBytes(game.toPath())));
	}
}
