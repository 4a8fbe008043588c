// Stand-in for the host's ContentFacet.
package org.sonatype.nexus.repository.content.facet;

public interface ContentFacet
{
}
