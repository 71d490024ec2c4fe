/*
 * Launches the protected application behind a license check. main saves the arguments, forces
 * Global initialization, and sets the default locale. It then builds the communication client,
 * registers the Swing UI and the evaluation handler name, and passes a LicenseService to run. run
 * checks for a valid license, then has the service start the application from the configured main
 * class, the product id, the arguments, and the encrypted jar and signature bytes read from the
 * classpath. A LicensePolicyException leads to registration and a recursive retry.
 */
package com.zentatra.myfile.license;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Locale;

import name.belvaza.libraries.license.LicenseService;
import name.belvaza.libraries.license.comm.CommClient;
import name.belvaza.libraries.license.comm.ICommunicationClient;
import name.belvaza.libraries.license.exceptions.LicenseCryptoException;
import name.belvaza.libraries.license.exceptions.LicensePolicyException;
import name.belvaza.libraries.license.ui.UiService;
import name.belvaza.libraries.license.ui.swing.Messages;
import name.belvaza.libraries.license.ui.swing.SwingUiService;

import org.apache.commons.io.IOUtils;

public class LicensedRunner
{
    private LicenseService licenseModule;

    private String[] args;

    public LicensedRunner(LicenseService licenseModule, String[] args)
    {
        this.licenseModule = licenseModule;
        this.args = args;
    }

    static class AppWrapper
    {
        /**
         * Both values are read from Configuration when the nested class is first initialized.
         */
        public static final String mainClass = Configuration.getMainClass();
        public static final String productId = Configuration.getProductId();

        public static byte[] getBytecodes()
        {
            // The whole resource is read into memory. On IOException the trace is printed and null
            // is returned, which is then passed on to attemptRunApp.
            try (BufferedInputStream bin =
                new BufferedInputStream(AppWrapper.class
                    .getResourceAsStream(Configuration.getEncryptedJarCp())))
            {

                return IOUtils.toByteArray(bin);
            } catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }
        }

        public static byte[] getSignature()
        {
            try (BufferedInputStream bin =
                new BufferedInputStream(AppWrapper.class
                    .getResourceAsStream(Configuration.getEncryptedJarSignatureCp())))
            {

                return IOUtils.toByteArray(bin);
            } catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }

    public void run() throws LicenseCryptoException
    {
        try
        {
            this.licenseModule.checkValidLicenseExistance(AppWrapper.productId);

            Thread t =
                this.licenseModule.attemptRunApp(AppWrapper.productId,
                    AppWrapper.mainClass, this.args, AppWrapper.getBytecodes(),
                    AppWrapper.getSignature());

            t.start();
            // Joining blocks until the application thread ends, so run returns only after the
            // application finishes.
            t.join();

        }
        // If failed because of expired, invalid, or non-existance product key,
        // retry after registration succeeded
        catch (LicensePolicyException ex1)
        {
            ex1.printStackTrace();

            // Short-circuit evaluation means the warning is shown only when registration returns
            // false. Each retry recurses, so every repeated failure adds a stack frame.
            if (this.licenseModule.interactiveRegistration(AppWrapper.productId)
                || this.licenseModule.showLicenseRequiredWarning())
            {
                this.run();
            }
        } catch (Exception ex)
        {
            // Any other failure is reported and rethrown unchecked. main then catches it as a
            // Throwable and prints it.
            this.licenseModule.handleError(ex);
            throw new RuntimeException(ex);
        }
    }

    public static void main(String[] args) throws IOException
    {
        // Save app arguments
        System.getProperties().put("app.args", args);

        // Initialize global component before other external library init
        Global.init();

        // =========================
        // Locale Initialization
        // =========================

        Locale plocale = Global.getLocale();
        Locale.setDefault(plocale);
        // Writing the property makes any later Global.getLocale call return this locale directly,
        // without matching again.
        System.setProperty("app.locale", plocale.toString());

        ICommunicationClient ccomm =
            new CommClient(Configuration.getRegistrationEndpoint());

        SwingUiService.Factory.register();

        Messages.setBundleName("registration_window_messages");

        UiService uiModule = UiService.getInstance("Swing");
        // The handler is named only by a string property here and is not referenced directly in
        // this code.
        System.setProperty("hxlicense.evaluationHandler",
            "com.zentatra.myfile.license.ExpressEvaluationHandler");
        
        LicenseService lcm = new LicenseService(uiModule, ccomm);

        LicensedRunner runner = new LicensedRunner(lcm, args);

        try
        {
            // Attempt to run the user specified program.
            runner.run();
        }

        // If an unexpected exception occured, then handle it and exit.
        catch (LicenseCryptoException ex)
        {
            // Whatever escapes run is printed here, and main then returns normally in every case.
            lcm.handleError(ex);
            ex.printStackTrace();
        } catch (Throwable ex)
        {
            // just print the exception
            ex.printStackTrace();
        }
    }
}
