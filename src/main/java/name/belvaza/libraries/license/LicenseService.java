package name.belvaza.libraries.license;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import name.belvaza.libraries.license.comm.CommService;
import name.belvaza.libraries.license.comm.ICommunicationClient;
import name.belvaza.libraries.license.crypto.CryptoHelper;
import name.belvaza.libraries.license.crypto.NodeID;
import name.belvaza.libraries.license.exceptions.LicenseCryptoException;
import name.belvaza.libraries.license.exceptions.LicensePolicyException;
import name.belvaza.libraries.license.ui.UiService;

import org.apache.commons.io.IOUtils;

/**
 * Checks the stored license, registers product keys through the UI service and runs the licensed
 * application.
 */
public class LicenseService {

	private final UiService uiService;

	private final CommService commService;

	public LicenseService(UiService uiService, ICommunicationClient commClient) {
		this.uiService = uiService;
		this.commService = new CommService(commClient);
	}

	/**
	 * @throws LicensePolicyException
	 *             saying why no usable license for the product exists.
	 */
	public void checkValidLicenseExistance(String productId) throws LicensePolicyException {
		getValidLicense(productId);
	}

	private License getValidLicense(String productId) throws LicensePolicyException {
		License license = License.load();
		if (license == null) {
			throw new LicensePolicyException("No license is stored on this machine.");
		}
		if (!productId.equals(license.productId)) {
			throw new LicensePolicyException(
					String.format("The stored license is for product %s, not %s.", license.productId, productId));
		}
		if (!Arrays.equals(NodeID.getCurrentNodeID().getChecksum(), license.nodeChecksum)) {
			throw new LicensePolicyException("The stored license is for another machine.");
		}
		if (license.expiry != null && license.expiry < System.currentTimeMillis()) {
			throw new LicensePolicyException(String.format("The stored license expired on %s.", new Date(license.expiry)));
		}
		return license;
	}

	/**
	 * Let the user register a product key through the UI service.
	 * 
	 * @return true only when a key was registered.
	 */
	public boolean interactiveRegistration(String productId) {
		return uiService.showRegistration(this, productId);
	}

	/**
	 * Register a product key with the server and store the license it returns.
	 */
	public void registerProductKey(String productId, String productKey) throws IOException, LicensePolicyException {
		commService.registerProductKey(productId, productKey);
	}

	/**
	 * @return true when the user chooses to try again.
	 */
	public boolean showLicenseRequiredWarning() {
		return uiService.showLicenseRequiredWarning();
	}

	public void handleError(Throwable ex) {
		uiService.showError(ex);
	}

	/**
	 * Prepare the licensed application to run with the keys of the stored license.
	 * 
	 * @return an unstarted thread that runs the application's main class.
	 * @see #prepareApp(byte[], byte[], String, String[], byte[], byte[])
	 */
	public Thread attemptRunApp(String productId, String mainClass, String[] args, byte[] bytecodes,
			byte[] signature) throws LicensePolicyException, LicenseCryptoException, IOException,
			ReflectiveOperationException {
		License license = getValidLicense(productId);
		return prepareApp(license.signaturePublicKey, license.decryptionKey, mainClass, args, bytecodes, signature);
	}

	/**
	 * Verify the encrypted jar's signature, decrypt the jar and load it from memory.
	 * 
	 * @return an unstarted thread that calls the static main(String[]) of mainClass with args, with
	 *         the jar's class loader as its context class loader.
	 * @throws LicenseCryptoException
	 *             when the signature is missing or invalid.
	 */
	public static Thread prepareApp(byte[] publicKey, byte[] decryptionKey, String mainClass, final String[] args,
			byte[] bytecodes, byte[] signature) throws LicenseCryptoException, IOException,
			ReflectiveOperationException {
		if (!CryptoHelper.verifySignature(bytecodes, signature, publicKey)) {
			throw new LicenseCryptoException("The application's signature is missing or invalid.");
		}
		InMemoryJarClassLoader loader = new InMemoryJarClassLoader(CryptoHelper.decryptData(bytecodes, decryptionKey),
				LicenseService.class.getClassLoader());
		final Method main = loader.loadClass(mainClass).getMethod("main", String[].class);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					main.invoke(null, (Object) args);
				} catch (InvocationTargetException ex) {
					ex.getCause().printStackTrace();
				} catch (IllegalAccessException ex) {
					ex.printStackTrace();
				}
			}
		}, mainClass);
		thread.setContextClassLoader(loader);
		return thread;
	}

	/**
	 * Loads classes and resources from a jar held in memory, after its parent.
	 */
	static class InMemoryJarClassLoader extends ClassLoader {

		private final Map<String, byte[]> entries = new HashMap<String, byte[]>();

		InMemoryJarClassLoader(byte[] jar, ClassLoader parent) throws IOException {
			super(parent);
			try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
				for (JarEntry entry = in.getNextJarEntry(); entry != null; entry = in.getNextJarEntry()) {
					if (!entry.isDirectory()) {
						entries.put(entry.getName(), IOUtils.toByteArray(in));
					}
				}
			}
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			byte[] bytes = entries.get(name.replace('.', '/') + ".class");
			if (bytes == null) {
				throw new ClassNotFoundException(name);
			}
			return defineClass(name, bytes, 0, bytes.length);
		}

		@Override
		public InputStream getResourceAsStream(String name) {
			InputStream in = super.getResourceAsStream(name);
			byte[] bytes = entries.get(name);
			return in != null || bytes == null ? in : new ByteArrayInputStream(bytes);
		}
	}
}
