/*
 * Downloads a remote version file into a local directory and compares its last line with the
 * version passed in; if they differ, it asks the user whether to update. On yes, it downloads a
 * new jar beside the game path, swaps it in and launches it. Otherwise the process exits. The
 * methods share state through static fields that main sets before calling checkVersion, so
 * checkVersion and downloadUpdate depend on main having run first.
 */
package Updater;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

import javax.swing.JOptionPane;

public class Updater_2 {

	static String filePath = "";

	/**
	 * The updater.link system property, if set, replaces this default address.
	 */
	static String link = System.getProperty("updater.link", "https://raw.githubusercontent.com/sample-dev/TinyFerdinandVersion/master/Version");
	static String fileName = "Version.txt";
	static String gamePath = "";

	static String Version = "";
	/**
	 * Holds the result of the last confirm dialog so checkVersion can read it after infoBox
	 * returns.
	 */
	static int answer = -1;

	/**
	 * Reads args[1] and args[2] before any length check, so at least three arguments are needed:
	 * the target directory, the current version and the game jar path.
	 */
	public static void main(String args[]) throws MalformedURLException, IOException, FileNotFoundException, InterruptedException {
		Version = args[1];
		gamePath = args[2];

		URL url = new URL(link);
		URLConnection c = url.openConnection();
		c.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.0.3705; .NET CLR 1.1.4322; .NET CLR 1.2.30703)");
		InputStream input = c.getInputStream();
		byte[] buffer = new byte[4096];
		int n = -1;
		OutputStream output;
		if (args.length > 0) {
			// Paths are joined with a backslash, so the layout assumes Windows separators.
			output = new FileOutputStream(new File(args[0] + "\\" + fileName));
			filePath = args[0];
		} else {
			output = new FileOutputStream(new File(FileSystems.getDefault().getPath("").toAbsolutePath().toString() + "\\" + fileName));
			filePath = FileSystems.getDefault().getPath("").toAbsolutePath().toString();
		}
		while ((n = input.read(buffer)) != -1) {
			if (n > 0) {
				output.write(buffer, 0, n);
			}
		}
		output.close();
		// getContentLengthLong returns -1 when the server gives no length, in which case this
		// check always passes.
		if (c.getContentLengthLong() > new File(filePath + "\\" + fileName).length()) {
			throw new IOException("Download cut off");
		}
		System.out.println("checking version");
		checkVersion();
	}

	public static void infoBox(String infoMessage, boolean option) {
		if (option) {
			answer = JOptionPane.showConfirmDialog(null, infoMessage, "TF Updater", JOptionPane.YES_NO_OPTION);
		} else {
			JOptionPane.showMessageDialog(null, infoMessage, "TF Updater", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public static void checkVersion() throws FileNotFoundException, IOException, InterruptedException {
		// If the file has no lines, the version is compared against the literal "null".
		String hold = "null";

		Scanner scanner = new Scanner(new File(filePath + "\\" + fileName));
		// Each pass overwrites hold, so only the last line of the file is kept.
		while (scanner.hasNext()) {
			if (scanner.hasNextLine()) {
				hold = scanner.nextLine();
			}
		}
		scanner.close();

		// Any case-insensitive mismatch prompts the user, whether the remote version is older or
		// newer.
		if (!Version.equalsIgnoreCase(hold)) {
			System.out.println("update available");
			System.out.println(Version + "    Should be    " + hold);
			// Reset so an earlier answer cannot count as a yes.
			answer = -1;
			infoBox("Update available! Would you like to download?", true);
			if (answer == JOptionPane.YES_OPTION) {
				downloadUpdate();
			} else {
				System.out.println("start anyway");
				stop();
			}
		} else {
			System.out.println("same version");
			stop();
		}

	}

	public static void downloadUpdate() throws MalformedURLException, IOException {
		System.out.println("starting update");
		String gameLink = System.getProperty("updater.gameLink", "https://github.com/sample-dev/TinyFerdinandVersion/blob/master/Tiny%20Ferdinand.jar?raw=true");

		URL url = new URL(gameLink);
		URLConnection c = url.openConnection();
		c.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.0.3705; .NET CLR 1.1.4322; .NET CLR 1.2.30703)");
		InputStream input = c.getInputStream();
		byte[] buffer = new byte[4096];
		int n = -1;
		// Writing to a ".part" file first leaves the existing jar untouched if the download fails
		// or is cut short.
		File part = new File(gamePath + ".part");
		OutputStream output = new FileOutputStream(part);
		try {
			while ((n = input.read(buffer)) != -1) {
				if (n > 0) {
					output.write(buffer, 0, n);
				}
			}
		} finally {
			output.close();
		}
		if (c.getContentLengthLong() > part.length()) {
			throw new IOException("Download cut off");
		}
		Files.move(part.toPath(), new File(gamePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.out.println("done updating");
		infoBox("Done downloading update!", false);

		// Quotes the path so a game path with spaces still launches.
		Runtime.getRuntime().exec("javaw -jar " + "\"" + gamePath + "\"");
	}

	public static void stop() {
		System.exit(0);
	}

}
