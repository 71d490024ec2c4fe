/*
 * Enforces an evaluation cutoff date as one aspect of a limitation model. Consuming simply records
 * the day passed in as the new per-aspect quota. Checking compares that day, or the current day at
 * midnight when none is given, against the stored last day and hands back an exception object
 * instead of throwing it. The nested serializer turns the last day into an epoch-millisecond
 * string under a private-data key and back, and `register` adds its single shared instance to the
 * transport.
 */
package com.zentatra.myfile.preview.aspects;

import com.zentatra.myfile.preview.Consumption;
import com.zentatra.myfile.preview.LimitationExceededException;
import com.zentatra.myfile.preview.LimitationModel;
import com.zentatra.myfile.preview.TypedLimitationModelAspect;
import com.zentatra.myfile.preview.transport.AspectSerializer;
import com.zentatra.myfile.preview.transport.GenericSerializableLimitationModelAspect;
import com.zentatra.myfile.preview.transport.LimitationAspectTransport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Utilisation Aspect: Time Limitation. This aspect limits the use of the last
 * day. This aspect works under the assumption that users don't change the
 * current date so it conforms with the system date.
 */
public class TimeLimitation extends TypedLimitationModelAspect<Date, Date> {

	private static final String ASPECT_NAME = "Time Limitation";
	private static final String ASPECT_DESCRIPTION = "No Description";
	private static final String ASPECT_KEY = "myfile.preview.limitationModel.aspect.timeLimitation";

	/**
	 * Private-data key under which the serializer stores the last day as an epoch-millisecond
	 * string.
	 */
	public static final String PDATA_LAST_DAY_KEY = "lastDay";

	@Override
	public String getAspectName() {
		return ASPECT_NAME;
	}

	@Override
	public String getAspectDescription() {
		return ASPECT_DESCRIPTION;
	}

	@Override
	public String getAspectKey() {
		return ASPECT_KEY;
	}

	/**
	 * Cutoff compared with a strict after test, so a day equal to it still passes.
	 */
	private Date lastDay = null;

	/**
	 * Construct a TimeLimitation instance.
	 * @param lastDay the last day
	 */
	public TimeLimitation(Date lastDay) {
		super(Date.class, Date.class);
		this.lastDay = lastDay;
	}

	@Override
	public Class<? extends LimitationExceededException> getTypedExceptionType() {
		return TimeExceededException.class;
	}

	/**
	 * Thrown when the current day is after the last day.
	 */
	public static class TimeExceededException extends LimitationExceededException {
		private static final long serialVersionUID = -912592024156424660L;

		public TimeExceededException(TimeLimitation limitation,
				Date perAspectQuota) {
			super(
					String.format("Evaluation time limit reached. Last day for evaluation: %s, but today is %s",
						limitation.lastDay, perAspectQuota));
		}
	}

	/**
	 * Serialize and Deserialize TimeLimitation instances.
	 * 
	 * @see AspectSerializer
	 */
	public static class TimeLimitationSerializer implements AspectSerializer<TimeLimitation> {

		public final static TimeLimitationSerializer INSTANCE = new TimeLimitationSerializer();

		@Override
		public String getAspectKey() {
			return ASPECT_KEY;
		}

		@Override
		public GenericSerializableLimitationModelAspect serialize(TimeLimitation aspect) {
			GenericSerializableLimitationModelAspect gaspect = GenericSerializableLimitationModelAspect
					.buildWithBasicInformation(aspect);
			Map<String, String> pdata = gaspect.getAspectPrivateData();
			// A Date 86400000 ms after the epoch is stored as "86400000", which `deserialize`
			// parses back to the same instant.
			pdata.put(PDATA_LAST_DAY_KEY, Long.toString(aspect.lastDay.getTime()));
			return gaspect;
		}

		@Override
		public TimeLimitation deserialize(GenericSerializableLimitationModelAspect gaspect) {
			// Rejects data written for another aspect before any parsing is attempted.
			if (!gaspect.getAspectKey().equals(ASPECT_KEY)) {
				throw new IllegalArgumentException(
						"Limitation Aspect type doesn't match. " + String.format(
								"Our key: %s, their key: %s.", ASPECT_KEY, gaspect.getAspectKey()));
			}
			// Any parse failure is reported as IllegalArgumentException with the cause attached,
			// including a missing entry, since parsing null throws NumberFormatException.
			try {
				Map<String, String> pdata = gaspect.getAspectPrivateData();
				String lastDayStr = pdata.get(PDATA_LAST_DAY_KEY);
				return new TimeLimitation(new Date(Long.parseLong(lastDayStr)));
			} catch (Throwable ex) {
				throw new IllegalArgumentException("Format error when parsing Limitation Aspect", ex);
			}
		}

		public static void register() {
			LimitationAspectTransport.getInstance().registerAspectSerializer(INSTANCE);
		}

	}

	@Override
	protected Date consumeImplTyped(Date oldPerAspectQuota, Date today) {
		// The previous quota is discarded, so only the most recently consumed day counts.
		return today;
	}

	@Override
	protected LimitationExceededException checkLimitationImplTyped(Date today) {
		if (today == null) {
			// Formatting and then re-parsing with a day-only pattern drops the time of day, giving
			// midnight of the current day in the default time zone.
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			try {
				today = df.parse(df.format(new Date()));
			} catch (ParseException e) {
				throw new RuntimeException("Contact customer service please: " + e);
			}
		}
		// With lastDay at midnight of day D, a day of D passes, but D plus one hour is after it
		// and fails. The result therefore depends on whether callers also pass midnight values.
		if (today.after(lastDay)) {
			// Returned rather than thrown, so the caller decides whether to raise it.
			return new TimeExceededException(this, today);
		}
		return null;
	}

	@Override
	public String toString() {
		return String.format("%s [lastDay=%s]", getClass().getSimpleName(), lastDay);
	}

	/**
	 * Routes the day to the model's consume call with this class as the aspect type.
	 */
	public static void consumeOnModel(LimitationModel model, Consumption quota, Date today) {
		model.consume(quota, TimeLimitation.class, today);
	}

}
