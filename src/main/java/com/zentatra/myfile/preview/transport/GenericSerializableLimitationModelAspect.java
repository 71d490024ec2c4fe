package com.zentatra.myfile.preview.transport;

import com.zentatra.myfile.preview.TypedLimitationModelAspect;

import java.util.HashMap;
import java.util.Map;

/**
 * A limitation aspect in a form that can be transported: its key, name and description, and the
 * private data its serializer writes as strings.
 */
public class GenericSerializableLimitationModelAspect {

	private String aspectKey;
	private String aspectName;
	private String aspectDescription;
	private Map<String, String> aspectPrivateData = new HashMap<String, String>();

	public GenericSerializableLimitationModelAspect(String aspectKey, String aspectName, String aspectDescription) {
		this.aspectKey = aspectKey;
		this.aspectName = aspectName;
		this.aspectDescription = aspectDescription;
	}

	/**
	 * Build a generic aspect with the key, name and description of an aspect and no private data.
	 */
	public static GenericSerializableLimitationModelAspect buildWithBasicInformation(
			TypedLimitationModelAspect<?, ?> aspect) {
		return new GenericSerializableLimitationModelAspect(aspect.getAspectKey(), aspect.getAspectName(),
				aspect.getAspectDescription());
	}

	public String getAspectKey() {
		return aspectKey;
	}

	/**
	 * The aspect's own data, which its serializer fills and reads.
	 */
	public Map<String, String> getAspectPrivateData() {
		return aspectPrivateData;
	}
}
