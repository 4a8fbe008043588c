// Stand-in for the host's HashAlgorithm.
package org.sonatype.nexus.common.hash;

/**
 * Checksum maps are keyed by the constant's name().
 */
public enum HashAlgorithm
{
  SHA1
}
