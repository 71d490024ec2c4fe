/*
 * Checks that the licensed runner keeps offering registration while the license warning asks for a
 * retry, and that locale matching falls back to the nearest supported language. The anonymous
 * UiService records each call to its three dialogs in `calls`, and the test compares that list
 * against the exact expected order.
 */
package com.zentatra.myfile.license;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import name.belvaza.libraries.license.License;
import name.belvaza.libraries.license.LicenseService;
import name.belvaza.libraries.license.ui.UiService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicensedRunnerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void withoutLicenceRegistrationOpensAndTheWarningDecidesARetry() throws Exception
    {
        // The property points the license file into a fresh temporary folder, so the runner starts
        // with no license.
        System.setProperty(License.LICENSE_FILE_LOCATION_KEY,
            new File(tmp.getRoot(), "license").getPath());
        final List<String> calls = new ArrayList<String>();
        UiService ui = new UiService()
        {
            @Override
            public boolean showRegistration(LicenseService licenseService, String productId)
            {
                calls.add("registration " + productId);
                return false;
            }

            @Override
            public boolean showLicenseRequiredWarning()
            {
                // The size is read after this add: it is 2 at the first warning, so the runner
                // retries, and 4 at the second, so the runner stops after two rounds.
                calls.add("warning");
                // Yes the first time, No the second.
                return calls.size() < 3;
            }

            @Override
            public void showError(Throwable ex)
            {
                calls.add("error " + ex);
            }
        };

        new LicensedRunner(new LicenseService(ui, null), new String[0]).run();

        // Registration returns false each time and no error is recorded, so the list holds only
        // these four entries.
        assertEquals(Arrays.asList("registration myfile", "warning", "registration myfile", "warning"),
            calls);
    }

    @Test
    public void localeMatchesTheNearestSupportedLanguage()
    {
        // CANADA_FRENCH has no exact match and falls back to its language, FRENCH; GERMAN, with
        // only ROOT offered, falls back to ROOT.
        assertEquals(Locale.FRENCH, Global.matchLocale(Locale.CANADA_FRENCH,
            Arrays.asList(Locale.ENGLISH, Locale.FRENCH)));
        assertEquals(Locale.ROOT, Global.matchLocale(Locale.GERMAN, Arrays.asList(Locale.ROOT)));
    }
}
