// Stand-in for the host's ValidationErrorsException.
package org.sonatype.nexus.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Answers 400 with the message.
 */
public class ValidationErrorsException
    extends WebApplicationException
{
  public ValidationErrorsException(final String message) {
    super(message, Response.status(Response.Status.BAD_REQUEST).entity(message).type(MediaType.TEXT_PLAIN).build());
  }
}
