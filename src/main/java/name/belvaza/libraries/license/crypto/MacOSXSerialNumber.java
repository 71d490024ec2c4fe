package name.belvaza.libraries.license.crypto;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the hardware serial number of a macOS machine from the I/O Kit registry.
 */
public class MacOSXSerialNumber {

	private static final Pattern SERIAL_NUMBER = Pattern.compile("\"IOPlatformSerialNumber\"\\s*=\\s*\"([^\"]+)\"");

	/**
	 * @return the serial number, or null when it can't be read.
	 */
	public static String getUid() {
		List<String> lines = WindowsSerialNumber.readCommandOutput("ioreg", "-rd1", "-c", "IOPlatformExpertDevice");
		if (lines == null) {
			return null;
		}
		for (String line : lines) {
			Matcher matcher = SERIAL_NUMBER.matcher(line);
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		return null;
	}
}
