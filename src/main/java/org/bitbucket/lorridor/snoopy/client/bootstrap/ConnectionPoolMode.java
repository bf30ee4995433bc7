/*
 * Enumerates four connection pool modes as named constants.
 */
package org.bitbucket.lorridor.snoopy.client.bootstrap;

public enum ConnectionPoolMode {
  FIXED,
  CACHED,
  SINGLE,
  CUSTOM
}
