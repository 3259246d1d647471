/*
 * Checked exception for streaming failures, with an optional message.
 */
package com.selvalio.live.internal.error;

@SuppressWarnings("serial")
public final class StreamingException extends Exception {

  public StreamingException() {
    super();
  }

  public StreamingException(String message) {
    super(message);
  }
}
