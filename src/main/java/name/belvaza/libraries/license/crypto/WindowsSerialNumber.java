package name.belvaza.libraries.license.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Reads the BIOS serial number of a Windows machine.
 */
public class WindowsSerialNumber {

	/**
	 * @return the serial number, or null when it can't be read.
	 */
	public static String getUid() {
		List<String> lines = readCommandOutput("wmic", "bios", "get", "serialnumber");
		if (lines == null) {
			return null;
		}
		// The first line is the column header "SerialNumber".
		for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
			if (!line.trim().isEmpty()) {
				return line.trim();
			}
		}
		return null;
	}

	/**
	 * Run a command of the operating system.
	 * 
	 * @return the lines it printed, or null when it could not run or failed.
	 */
	static List<String> readCommandOutput(String... command) {
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			process.getOutputStream().close();
			List<String> lines;
			try (InputStream in = process.getInputStream()) {
				lines = IOUtils.readLines(in, Charset.defaultCharset());
			}
			return process.waitFor() == 0 ? lines : null;
		} catch (IOException ex) {
			return null;
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return null;
		}
	}
}
