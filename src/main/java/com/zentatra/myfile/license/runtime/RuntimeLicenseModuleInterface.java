/*
 * Static helpers for the running application. deleteLicense asks the communication service at the
 * configured endpoint to delete the license and returns any failure instead of throwing it.
 * restart tells the user to restart manually and then exits the JVM with status 0.
 */
package com.zentatra.myfile.license.runtime;

import com.zentatra.myfile.license.Configuration;

import javax.swing.JOptionPane;

import name.belvaza.libraries.license.comm.CommClient;
import name.belvaza.libraries.license.comm.CommService;

public class RuntimeLicenseModuleInterface
{
	public static Throwable deleteLicense()
	{
		try
		{
            CommService commService = new CommService (new CommClient(Configuration.getRegistrationEndpoint()));
            commService.deleteLicense();
            // null signals success; otherwise the caught Throwable is returned after its trace is
            // printed.
            return null;
		} catch (Throwable ex)
		{
			ex.printStackTrace();
			return ex;
		}
	}
	
	public static void restart() throws Exception
	{
		JOptionPane.showMessageDialog(null, "Please restart the program manually to apply the updates");
		
		System.exit(0);
	}
}
