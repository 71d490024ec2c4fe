package com.zentatra.myfile.preview.transport;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry of aspect serializers, by aspect key.
 */
public class LimitationAspectTransport {

	private static final LimitationAspectTransport INSTANCE = new LimitationAspectTransport();

	private final Map<String, AspectSerializer<?>> serializers = new HashMap<String, AspectSerializer<?>>();

	private LimitationAspectTransport() {
	}

	public static LimitationAspectTransport getInstance() {
		return INSTANCE;
	}

	public synchronized void registerAspectSerializer(AspectSerializer<?> serializer) {
		serializers.put(serializer.getAspectKey(), serializer);
	}

	/**
	 * Deserialize a generic aspect with the serializer registered for its key.
	 * 
	 * @throws IllegalArgumentException
	 *             when no serializer is registered for the key.
	 */
	public synchronized Object deserialize(GenericSerializableLimitationModelAspect gaspect) {
		AspectSerializer<?> serializer = serializers.get(gaspect.getAspectKey());
		if (serializer == null) {
			throw new IllegalArgumentException("No serializer is registered for aspect key " + gaspect.getAspectKey());
		}
		return serializer.deserialize(gaspect);
	}
}
