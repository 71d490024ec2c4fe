/*
 * Works out a per-OS application data folder and creates it together with a license subfolder when
 * the class is initialized. Both paths are then published as system properties for other code to
 * read. getLocale chooses the UI locale: an explicit app.locale property wins, and otherwise the
 * JVM default is matched against the configured supported locales by matchLocale.
 */
package com.zentatra.myfile.license;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class Global
{

    public static final String APPLICATION_DATA_FOLDER_KEY = "myfile.appdatapath";

    static
    {
        // Create the app data folder and the license folder if missing.
        File appfolder = new File(getAppDataFolder());
        if (!appfolder.exists())
        {
            appfolder.mkdirs();
        }
        // Only the folders are created here. The license file is just a path handed on through the
        // property.
        File hxlicensefolder = new File(appfolder, "hxlicensesys");
        if (!hxlicensefolder.exists())
        {
            hxlicensefolder.mkdirs();
        }
        File hxlicensefile = new File(hxlicensefolder, "license");

        // Publish the locations as system properties
        System.setProperty(APPLICATION_DATA_FOLDER_KEY,
            appfolder.getAbsolutePath());

        System.setProperty("hxlicensesys.licensefilelocation",
            hxlicensefile.getAbsolutePath());
    }

    /**
     * The empty body is enough, because calling it forces the static block to run once before
     * anything else reads the properties.
     */
    public static void init()
    {

    }

    public static String getAppDataFolder()
    {
        Properties sysprop = System.getProperties();

        String appdir = null;

        // The name is lowercased, so values such as "Windows 10" and "Mac OS X" both match.
        String osname = sysprop.getProperty("os.name").toLowerCase();
        if (osname.contains("windows"))
        {
            appdir = System.getenv("APPDATA") + File.separator + "MyFile";
        } else if (osname.contains("mac"))
        {
            appdir =
                sysprop.getProperty("user.home") + File.separator
                    + "Library/Application Support/"
                    + "com.example.myfile";
        } else
        {
            appdir =
                sysprop.getProperty("user.home") + File.separator + ".myfile";
        }

        return appdir;
    }

    public static Locale getLocale()
    {
        final String locPropKey = "app.locale";

        Locale sysloc = Locale.getDefault();
        String ploc = System.getProperty(locPropKey);
        if (ploc != null)
        {
            // A set property is taken as a language code verbatim, with no matching against the
            // supported list.
            return new Locale(ploc);
        } else
        {
            return Global.matchLocale(sysloc, Configuration.getSupportedLocales());
        }
    }
    
    /**
     * Walks the standard bundle candidate chain for the target; for de_CH that is de_CH, de, then
     * root. The first non-root candidate found in knownLocales wins. A root match is used only as
     * a last resort, and with no match at all the JVM default is returned.
     */
    public static Locale matchLocale(Locale target, List<Locale> knownLocales)

    {
		ResourceBundle.Control rbControl = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);
		
		// The default Control ignores the base name when producing candidates, so any string will
		// do here.
		String nonExistentBaseName = "bogus";
		
		Locale matchingLocale = null;
		Boolean reachedRootLocaleMatch = false;
		
		Locale targetLocale = target;
		
		outer:
		while(targetLocale != null)
		{
			List<Locale> candidateLocales = rbControl.getCandidateLocales(nonExistentBaseName, targetLocale);
			
			for (Locale currentCandidateLocale : candidateLocales)
			{
				if (knownLocales.contains(currentCandidateLocale))
				{
					if (currentCandidateLocale.equals(Locale.ROOT))
					{
						reachedRootLocaleMatch = true;
						// Root is only noted, not accepted, so a specific match from the fallback
						// locale can still take precedence.
						continue;
					}
					else
					{
						matchingLocale = currentCandidateLocale;
						break outer;
					}
				}
			}
			
			// With the default Control this returns Locale.getDefault() unless the target already
			// equals it, in which case null ends the loop; at most two locales are tried.
			targetLocale = rbControl.getFallbackLocale(nonExistentBaseName, targetLocale);
		}
		
		if (matchingLocale == null)
		{
			if (reachedRootLocaleMatch)
			{
				matchingLocale = Locale.ROOT;
			}
		}
		
		if (matchingLocale == null)
		{
			matchingLocale = Locale.getDefault();
		}
		
		return matchingLocale;
	}
}
