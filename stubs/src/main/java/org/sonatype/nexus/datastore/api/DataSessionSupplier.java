// Stand-in for the host's DataSessionSupplier.
package org.sonatype.nexus.datastore.api;

public interface DataSessionSupplier
{
  DataSession openSession();
}
