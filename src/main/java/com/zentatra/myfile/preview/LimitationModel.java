package com.zentatra.myfile.preview;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of limitation aspects that together limit the use of an evaluation edition.
 */
public class LimitationModel {

	private final List<TypedLimitationModelAspect<?, ?>> aspects = new ArrayList<TypedLimitationModelAspect<?, ?>>();

	public void addAspect(TypedLimitationModelAspect<?, ?> aspect) {
		aspects.add(aspect);
	}

	/**
	 * Consume a value on the aspect of the given class, store its new quota in the consumption, then
	 * check every aspect of the model against the consumption.
	 * 
	 * @throws LimitationExceededException
	 *             the first limitation exceeded.
	 * @throws IllegalArgumentException
	 *             when the model has no aspect of that class.
	 */
	public <C> void consume(Consumption consumption, Class<? extends TypedLimitationModelAspect<?, C>> aspectClass,
			C value) {
		TypedLimitationModelAspect<?, ?> consumed = null;
		for (TypedLimitationModelAspect<?, ?> aspect : aspects) {
			if (aspectClass.isInstance(aspect)) {
				consumed = aspect;
				break;
			}
		}
		if (consumed == null) {
			throw new IllegalArgumentException("The model has no aspect of " + aspectClass.getName());
		}
		String key = consumed.getAspectKey();
		consumption.setQuota(key, consumed.consume(consumption.getQuota(key), value));
		for (TypedLimitationModelAspect<?, ?> aspect : aspects) {
			LimitationExceededException ex = aspect.checkLimitation(consumption.getQuota(aspect.getAspectKey()));
			if (ex != null) {
				throw ex;
			}
		}
	}
}
