/*
 * Implements the UI service with Swing: registration runs in a modal RegistrationWindow, and
 * warnings and errors use JOptionPane dialogs. executeRegistration registers a key with the
 * license service and product id that showRegistration stored, so it only works after
 * showRegistration has set them.
 */
package name.belvaza.libraries.license.ui.swing;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;

import name.belvaza.libraries.license.LicenseService;
import name.belvaza.libraries.license.ui.UiService;

/**
 * 基于Swing实现的UI服务。
 */
public class SwingUiService extends UiService {

    /**
     * 以名称“Swing”注册本UI服务的工厂。
     */
    public static class Factory implements UiService.Factory {

        /**
         * 注册本工厂。
         */
        public static void register() {
            // Registering under "Swing" replaces any factory already registered with that name, so
            // UiService.getInstance("Swing") then returns a new SwingUiService each time.
            UiService.registerFactory("Swing", new Factory()); //$NON-NLS-1$
        }

        @Override
        public UiService createService() {
            return new SwingUiService();
        }
    }

    /**
     * Both fields are set by showRegistration and read by executeRegistration, and they stay null
     * until the first registration.
     */
    private LicenseService licenseService;
    private String productId;

    @Override
    public boolean showRegistration(LicenseService licenseService, String productId) {
        this.licenseService = licenseService;
        this.productId = productId;
        RegistrationWindow win = new RegistrationWindow(this);
        win.setLocationRelativeTo(null);
        // The window is modal, so this returns once it is hidden; disposing it lets the process end.
        win.setVisible(true);
        boolean successful = win.isSuccessful();
        win.dispose();
        return successful;
    }

    /**
     * 通过授权服务为正在注册的产品注册指定的产品密钥。
     * 
     * @param win
     *            发起注册的注册窗体。
     * @param productKey
     *            用户指定的产品密钥。
     * @throws InvocationTargetException
     *             注册失败，消息为失败原因，cause为失败本身。
     * @throws InterruptedException
     *             注册被中断。
     */
    public void executeRegistration(RegistrationWindow win, String productKey)
            throws InvocationTargetException, InterruptedException {
        try {
            licenseService.registerProductKey(productId, productKey);
        } catch (Exception ex) {
            // Every failure, checked or not, is wrapped so the caller gets one exception type
            // whose message is the failure's own message and whose cause is the failure.
            throw new InvocationTargetException(ex, ex.getMessage());
        }
    }

    @Override
    public boolean showLicenseRequiredWarning() {
        int answer = JOptionPane.showConfirmDialog(null, Messages.getString("SwingUiService.msgLicenseRequired"), //$NON-NLS-1$
                Messages.getString("RegistrationWindow.titleLabel"), JOptionPane.YES_NO_OPTION, //$NON-NLS-1$
                JOptionPane.WARNING_MESSAGE);
        // Closing the dialog gives CLOSED_OPTION and answering no gives NO_OPTION, so both count
        // as not retrying.
        return answer == JOptionPane.YES_OPTION;
    }

    @Override
    public void showError(Throwable ex) {
        JOptionPane.showMessageDialog(null, ex.getMessage(), Messages.getString("RegistrationWindow.titleLabel"), //$NON-NLS-1$
                JOptionPane.ERROR_MESSAGE);
    }
}
