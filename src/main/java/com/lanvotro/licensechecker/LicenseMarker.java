package com.lanvotro.licensechecker;

/**
 * Marks the callers allowed to raise package-internal licence errors.
 */
interface LicenseMarker {
}
