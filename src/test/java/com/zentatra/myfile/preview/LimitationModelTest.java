/*
 * Tests the time limit on a LimitationModel and the round trip of that limit through
 * LimitationAspectTransport. TimeLimitation.consumeOnModel checks each use date against the last
 * allowed day. The serializer must be registered before the transport can turn a generic aspect
 * back into a TimeLimitation.
 */
package com.zentatra.myfile.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zentatra.myfile.preview.aspects.TimeLimitation;
import com.zentatra.myfile.preview.aspects.TimeLimitation.TimeExceededException;
import com.zentatra.myfile.preview.aspects.TimeLimitation.TimeLimitationSerializer;
import com.zentatra.myfile.preview.transport.GenericSerializableLimitationModelAspect;
import com.zentatra.myfile.preview.transport.LimitationAspectTransport;

import java.util.Date;

import org.junit.Test;

public class LimitationModelTest {

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * A fixed instant 20000 days after the epoch, so the test does not depend on the current
	 * clock.
	 */
	private final Date lastDay = new Date(20000 * DAY);

	@Test
	public void timeLimitationAllowsUseUpToTheLastDay() {
		LimitationModel model = new LimitationModel();
		model.addAspect(new TimeLimitation(lastDay));
		Consumption consumption = new Consumption();
		// Both the day before and the last day itself are accepted, so the limit is inclusive.
		TimeLimitation.consumeOnModel(model, consumption, new Date(lastDay.getTime() - DAY));
		TimeLimitation.consumeOnModel(model, consumption, lastDay);
		Date dayAfter = new Date(lastDay.getTime() + DAY);
		try {
			TimeLimitation.consumeOnModel(model, consumption, dayAfter);
			fail("used after the last day");
		} catch (TimeExceededException ex) {
			// The refusal message names both the limit and the attempted date.
			assertTrue(ex.getMessage(), ex.getMessage().contains(lastDay.toString()));
			assertTrue(ex.getMessage(), ex.getMessage().contains(dayAfter.toString()));
		}
	}

	@Test
	public void timeLimitationSurvivesTransportAndOtherKeysAreRefused() {
		// Registers the serializer with the transport; without this call the transport's
		// deserialize below has no serializer for the key.
		TimeLimitationSerializer.register();
		GenericSerializableLimitationModelAspect gaspect = TimeLimitationSerializer.INSTANCE
				.serialize(new TimeLimitation(lastDay));
		// The aspects are compared by their toString output.
		assertEquals(new TimeLimitation(lastDay).toString(),
				LimitationAspectTransport.getInstance().deserialize(gaspect).toString());

		// No serializer is registered for "other.key".
		GenericSerializableLimitationModelAspect other = new GenericSerializableLimitationModelAspect("other.key",
				"Other", "");
		try {
			LimitationAspectTransport.getInstance().deserialize(other);
			fail("deserialized an aspect with no serializer");
		} catch (IllegalArgumentException expected) {
		}
		// The serializer itself also refuses a key other than its own.
		try {
			TimeLimitationSerializer.INSTANCE.deserialize(other);
			fail("deserialized an aspect of another key");
		} catch (IllegalArgumentException expected) {
		}
	}
}
