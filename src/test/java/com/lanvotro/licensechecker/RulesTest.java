/*
 * Tests LicenseRestrictions, RestrictionRule, LicenseRecord, the detail text of
 * LicenseCheckException and TimedRunner. POLICIES fixes the order primary, secondary, no-retry,
 * background. answers maps a restrictions object to one boolean per policy in that order, so each
 * expected array reads by position.
 */
package com.lanvotro.licensechecker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * Feature rules and licence errors, and the timed runner
 * that the server requests run on.
 */
class RulesTest {

	private static final Outcome[] POLICIES = { LicenseManager2.primaryPolicy,
			LicenseManager2.secondaryPolicy, LicenseManager2.noRetryPolicy,
			LicenseManager2.backgroundPolicy };

	private static boolean[] answers(LicenseRestrictions restrictions) {
		boolean[] answers = new boolean[POLICIES.length];
		for (int i = 0; i < POLICIES.length; i++) {
			answers[i] = restrictions.allows(POLICIES[i]);
		}
		return answers;
	}

	@Test
	void eachPolicyIsAnsweredByItsRuleAndFlag() {
		LicenseRestrictions restrictions = new LicenseRestrictions();
		assertArrayEquals(new boolean[] { false, false, false, false }, answers(restrictions));

		// the first rule answers the non-persistent policies
		restrictions.setFirstRule(true, false);
		// setFirstRule(true, false) enables only primary and (false, true) only no-retry, so the
		// first rule's two flags answer those two policies.
		assertArrayEquals(new boolean[] { true, false, false, false }, answers(restrictions));
		restrictions.setFirstRule(false, true);
		assertArrayEquals(new boolean[] { false, false, true, false }, answers(restrictions));

		// the second rule answers the persistent ones
		restrictions.setSecondRule(true, false);
		// setSecondRule(true, false) adds secondary while no-retry stays on from the first rule;
		// (false, true) swaps secondary for background.
		assertArrayEquals(new boolean[] { false, true, true, false }, answers(restrictions));
		restrictions.setSecondRule(false, true);
		assertArrayEquals(new boolean[] { false, false, true, true }, answers(restrictions));
	}

	@Test
	void aLimitIsSatisfiedOnlyByAFirstFlag() {
		LicenseRestrictions restrictions = new LicenseRestrictions();
		// A fresh object is satisfied; after setLimit(5) only a second rule with its second flag
		// true satisfies it.
		assertTrue(restrictions.isSatisfied());
		restrictions.setLimit(5);
		assertFalse(restrictions.isSatisfied());
		restrictions.setSecondRule(true, false);
		assertFalse(restrictions.isSatisfied());
		restrictions.setSecondRule(false, true);
		assertTrue(restrictions.isSatisfied());
		restrictions.setSecondRule(false, false);
		// A limit of -1 counts as no limit, so it is satisfied with both rule flags off.
		restrictions.setLimit(-1);
		assertTrue(restrictions.isSatisfied());
	}

	@Test
	void rulesMatchOnAllThreeFlags() {
		LicenseRestrictions owner = new LicenseRestrictions();
		RestrictionRule rule = new RestrictionRule(owner, true, false, true);
		// matches compares all three flags, so a difference in the first or the last one is a
		// mismatch.
		assertTrue(rule.matches(new RestrictionRule(owner, true, false, true)));
		assertFalse(rule.matches(new RestrictionRule(owner, true, false, false)));
		assertFalse(rule.matches(new RestrictionRule(owner, false, false, true)));
	}

	@Test
	void recordFromALicenceTextAnswersFeaturesAndActivity() throws Exception {
		LicenseRecord record = new LicenseRecord("Product", "licence text");
		for (Outcome policy : POLICIES) {
			assertFalse(record.checkFeature(policy));
		}
		// A record built without a third argument is active; with 10 it is not.
		assertTrue(record.isActive());
		assertFalse(new LicenseRecord("Product", "licence text", 10).isActive());
	}

	/** A session whose last request ended with the given status and message. */
	private static LicenseClient2 session(int status, String message) {
		// getStatus returns the code and every other method returns the message, so the exception
		// reads both from one object.
		return (LicenseClient2) Proxy.newProxyInstance(
				LicenseClient2.class.getClassLoader(),
				new Class<?>[] { LicenseClient2.class },
				(proxy, method, args) -> method.getName().equals("getStatus")
						? (Object) status : message);
	}

	@Test
	void detailComesFromTheSessionsCodeAndMessage() {
		// a known code gives its own text, not the session's message
		assertEquals("13\n", new LicenseCheckException("m", session(13, "busy")).getDetail());
		// 1000 with a message gives the unknown-host text
		assertEquals("1000\n", new LicenseCheckException("m", session(1000, "no host")).getDetail());
		// an unknown code gives the session's own message
		LicenseCheckException unknown = new LicenseCheckException("m", session(10, "refused"));
		// For an unknown code the detail is the session's message, then the code, then a newline:
		// refused, 10, newline.
		assertEquals("refused10\n", unknown.getDetail());
		// getMessage is the given message, a newline, then the detail.
		assertEquals("m\nrefused10\n", unknown.getMessage());
		assertEquals("10\n", new LicenseCheckException("", session(10, null)).getMessage());
	}

	/**
	 * Sleeps for its time and marks itself done; an interrupt marks it not done.
	 */
	private static class SleepingTask extends StoppableTask {
		private final long millis;

		SleepingTask(long millis) {
			this.millis = millis;
		}

		public void run() {
			try {
				Thread.sleep(millis);
				setDone(true);
			} catch (InterruptedException e) {
				setDone(false);
			}
		}
	}

	@Test
	void timedRunnerGivesUpOnATaskThatOutlastsItsTime() throws Exception {
		// A zero-millisecond task finishes within 5000 ms, so the runner returns true; a 5000 ms
		// task given 100 ms makes it throw InterruptedException.
		assertTrue(new TimedRunner().runTaskWithTimeout(new SleepingTask(0), "quick", 5000));
		assertThrows(InterruptedException.class, () -> new TimedRunner()
				.runTaskWithTimeout(new SleepingTask(5000), "slow", 100));
	}
}
