package com.zentatra.myfile.preview;

import java.util.HashMap;
import java.util.Map;

/**
 * The quotas a user has consumed so far, one per aspect key.
 */
public class Consumption {

	private final Map<String, Object> quotas = new HashMap<String, Object>();

	/**
	 * @return the quota consumed for the aspect key, or null when nothing was consumed yet.
	 */
	public Object getQuota(String aspectKey) {
		return quotas.get(aspectKey);
	}

	public void setQuota(String aspectKey, Object quota) {
		quotas.put(aspectKey, quota);
	}
}
