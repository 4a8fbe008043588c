// Stand-in for the host's Resource.
package org.sonatype.nexus.rest;

/**
 * Marks a JAX-RS resource that the host serves.
 */
public interface Resource
{
}
