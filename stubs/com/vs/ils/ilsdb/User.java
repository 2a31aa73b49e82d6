/*
 * STAND-IN for a licence server's user record (com.vs.ils.ilsdb), which no
 * package registry serves.
 */
package com.vs.ils.ilsdb;

public class User {
}
