/*
 * Loads one properties resource into a shared static Properties object and serves individual keys
 * through static getters. The class initializer does the first load, and readConfiguration can be
 * called again to replace every value. Getters return null for an absent key.
 */
package com.zentatra.myfile.license;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class Configuration
{
    private static Properties conf;

    static
    {
        try
        {
            // This runs on first use of any member. An IOException is wrapped unchecked, so a
            // failure surfaces as a class initialization error.
            Configuration
                .readConfiguration(Configuration.class
                    .getResourceAsStream("/runner_configuration.properties"));
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    private Configuration()
    {

    }

    public static void readConfiguration(InputStream is) throws IOException
    {
        // A fresh object is created before loading, so keys from an earlier load do not carry
        // over.
        conf = new Properties();
        conf.load(is);
    }

    public static String getProductId()
    {
        return conf.getProperty("app.productId");
    }

    public static String getMainClass()
    {
        return conf.getProperty("runner.mainClass");
    }

    public static String getEncryptedJarCp()
    {
        return conf.getProperty("runner.encryptedJarCp");
    }

    public static String getEncryptedJarSignatureCp()
    {
        return conf.getProperty("runner.encryptedJarSignatureCp");
    }

    public static String getRegistrationEndpoint()
    {
        return conf.getProperty("runner.registrationEndpoint");
    }

    public static List<Locale> getSupportedLocales()
    {
        List<Locale> locales = new ArrayList<Locale>();

        String localesString = conf.getProperty("app.supportedLocales");

        // The key must be present, since split runs on its value. Each comma-separated entry
        // becomes a language-only Locale; for example "en,de" gives [en, de].
        for (String localeString : localesString.split(","))
        {
            Locale locale = new Locale(localeString);
            locales.add(locale);
        }

        return locales;
    }
}
