package com.zentatra.myfile.preview;

/**
 * An aspect of a limitation model whose per-aspect quota is of type Q and whose consumed values are
 * of type C. The model holds quotas and values untyped; this class casts them to the aspect's types.
 */
public abstract class TypedLimitationModelAspect<Q, C> {

	private final Class<Q> quotaClass;
	private final Class<C> consumptionClass;

	protected TypedLimitationModelAspect(Class<Q> quotaClass, Class<C> consumptionClass) {
		this.quotaClass = quotaClass;
		this.consumptionClass = consumptionClass;
	}

	public abstract String getAspectName();

	public abstract String getAspectDescription();

	/**
	 * The key that identifies the aspect in a consumption and in transport.
	 */
	public abstract String getAspectKey();

	public abstract Class<? extends LimitationExceededException> getTypedExceptionType();

	/**
	 * @return the new per-aspect quota after value is consumed.
	 */
	protected abstract Q consumeImplTyped(Q oldPerAspectQuota, C value);

	/**
	 * @return the exception to throw, or null when the quota is within the limitation.
	 */
	protected abstract LimitationExceededException checkLimitationImplTyped(Q perAspectQuota);

	/**
	 * Consume a value on the untyped old quota.
	 * 
	 * @return the new quota
	 */
	public Object consume(Object oldPerAspectQuota, Object value) {
		return consumeImplTyped(quotaClass.cast(oldPerAspectQuota), consumptionClass.cast(value));
	}

	/**
	 * Check an untyped quota, which is null when nothing was consumed yet.
	 * 
	 * @return the exception to throw, or null when the quota is within the limitation.
	 */
	public LimitationExceededException checkLimitation(Object perAspectQuota) {
		return checkLimitationImplTyped(quotaClass.cast(perAspectQuota));
	}
}
