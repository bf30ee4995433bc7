/*
 * Empty marker interface; TokenProvider accepts only Authentication subtypes as its input type.
 */
package org.bitbucket.lorridor.snoopy.client.authentication;

public interface Authentication {
}
