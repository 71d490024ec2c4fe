/*
 * Drives a real Swing registration window against a refusing local server, so it needs a display.
 * interactiveRegistration runs on its own thread inside a FutureTask, and the test waits for its
 * result only after the window is cancelled. Reading and changing components go through
 * invokeAndWait on the event thread. The key-field update, the refused registration and the cancel
 * happen in that order.
 */
package name.belvaza.libraries.license.ui.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import name.belvaza.libraries.license.License;
import name.belvaza.libraries.license.LicenseService;
import name.belvaza.libraries.license.comm.CommClient;
import name.belvaza.libraries.license.comm.TestRegistrationServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegistrationWindowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Polls the open windows up to 100 times, 100 ms apart, which gives the window about ten
     * seconds to show.
     */
    private RegistrationWindow waitForWindow() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof RegistrationWindow && window.isShowing()) {
                    return (RegistrationWindow) window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the registration window did not open");
    }

    /**
     * Collects the texts of the window's components and returns its main button.
     */
    private AbstractButton collect(Container container, StringBuilder texts, AbstractButton main) {
        // Walks the tree depth-first, appending visible texts and passing `main` down, so a later
        // match replaces an earlier one.
        for (Component c : container.getComponents()) {
            if (c instanceof JLabel) {
                texts.append(((JLabel) c).getText());
            } else if (c instanceof JTextComponent && !(c instanceof JTextField)) {
                texts.append(((JTextComponent) c).getText());
            } else if (c instanceof AbstractButton) {
                texts.append(((AbstractButton) c).getText());
                // The main button is found by its action command, because its text changes with
                // the key field.
                if ("Registration".equals(((AbstractButton) c).getActionCommand())) {
                    main = (AbstractButton) c;
                }
            }
            // Swing components are Containers, so every component, labels and buttons included, is
            // searched for children.
            if (c instanceof Container) {
                main = collect((Container) c, texts, main);
            }
        }
        return main;
    }

    /**
     * Returns the first JTextField found depth-first, or null if there is none.
     */
    private static JTextField findKeyField(Container container) {
        for (Component c : container.getComponents()) {
            JTextField field = c instanceof JTextField ? (JTextField) c
                    : c instanceof Container ? findKeyField((Container) c) : null;
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    @Test
    public void windowFollowsTheKeyAndReportsTheServersRefusal() throws Exception {
        System.setProperty(License.LICENSE_FILE_LOCATION_KEY, new File(tmp.getRoot(), "license").getPath());
        // Selects the bundle that Messages reads the window's texts from.
        Messages.setBundleName("registration_window_messages");
        try (TestRegistrationServer server = new TestRegistrationServer(403, "text/plain", "Key revoked")) {
            final SwingUiService ui = new SwingUiService();
            final LicenseService service = new LicenseService(ui, new CommClient(server.getEndpoint()));
            FutureTask<Boolean> registration = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return service.interactiveRegistration("myfile");
                }
            });
            new Thread(registration).start();
            final RegistrationWindow win = waitForWindow();
            final StringBuilder texts = new StringBuilder();
            // A one-element array lets the anonymous Runnable hand its result back, since captured
            // locals must be effectively final.
            final AbstractButton[] main = new AbstractButton[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    main[0] = collect(win.getContentPane(), texts, null);
                }
            });
            // Fails if any collected text contains "!RegistrationWindow.", and prints all the
            // texts when it does.
            assertFalse(texts.toString(), texts.toString().contains("!RegistrationWindow."));
            // With the key field empty, the main button shows the evaluation label.
            assertEquals(Messages.getString("RegistrationWindow.buttonEvaluation"), main[0].getText());

            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    findKeyField(win.getContentPane()).setText("AAAA-BBBB");
                    // updateUi is called after the text is set, and the same button object then
                    // shows the registration label.
                    win.updateUi();
                }
            });
            assertEquals(Messages.getString("RegistrationWindow.buttonRegistration"), main[0].getText());

            try {
                // Called from the test thread; the server's 403 comes back as an
                // InvocationTargetException whose message is the server's text and whose cause is
                // an IOException.
                ui.executeRegistration(win, "AAAA-BBBB");
                fail("the refused key was registered");
            } catch (InvocationTargetException ex) {
                assertEquals("Key revoked", ex.getMessage());
                assertTrue(ex.getCause() instanceof IOException);
            }
            assertTrue(server.lastBody, server.lastBody.contains("\"productKey\":\"AAAA-BBBB\""));

            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    // Cancelling on the event thread must make interactiveRegistration return
                    // false within 10 seconds, with the window marked cancelled and no longer
                    // displayable.
                    win.handleCancel();
                }
            });
            assertFalse(registration.get(10, TimeUnit.SECONDS));
            assertTrue(win.isCancelled());
            assertFalse(win.isDisplayable());
        }
    }
}
