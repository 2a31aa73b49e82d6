package com.lanvotro.licensechecker;

/**
 * The type that the package constructor of
 * NativeLibrariesNotLoadedException takes.
 */
interface LicenseMarker {
}
