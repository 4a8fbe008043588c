// Stand-in for the host's WebApplicationMessageException.
package org.sonatype.nexus.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Answers the given status with the message.
 */
public class WebApplicationMessageException
    extends WebApplicationException
{
  public WebApplicationMessageException(final Response.Status status, final String message) {
    this(status, message, MediaType.TEXT_PLAIN);
  }

  public WebApplicationMessageException(final Response.Status status, final String message, final String mediaType) {
    super(message, Response.status(status).entity(message).type(mediaType).build());
  }
}
