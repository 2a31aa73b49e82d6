package com.lanvotro.licensechecker;

/**
 * The type that the package constructor of
 * MachineName$NativeLibrariesNotLoadedException takes.
 */
interface LicenseMarker {
}
