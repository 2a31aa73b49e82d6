package com.lanvotro.lib;

/**
 * Marks a class whose name must stay as it is written.
 */
public interface NoObfuscation {
}
