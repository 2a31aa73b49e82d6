/*
 * Two flags that LicenseRestrictions.allows uses to choose a rule and a flag.
 */
package com.lanvotro.licensechecker;

public interface Outcome {
	public boolean isPersistent();

	public boolean isExclusive();
}
