package com.zentatra.myfile.preview.transport;

/**
 * Converts one kind of limitation aspect to and from its generic serializable form.
 * 
 * @param <T>
 *            the aspect class
 */
public interface AspectSerializer<T> {

	/**
	 * The key of the aspects this serializer handles.
	 */
	String getAspectKey();

	GenericSerializableLimitationModelAspect serialize(T aspect);

	/**
	 * @throws IllegalArgumentException
	 *             when the generic aspect has another key or its data can't be read.
	 */
	T deserialize(GenericSerializableLimitationModelAspect gaspect);
}
