/*
 * An IOException that also stores an HTTP status code. Constructors given only a message record -1
 * as the code, and the code-only constructor builds its message from the code.
 */
package app.options;

import java.io.IOException;

public final class HttpStatusException extends IOException {
  private static final long serialVersionUID = 1L;

  private final int statusCode;

  public HttpStatusException(int statusCode) {
    this("Http request failed with status code: " + statusCode, statusCode);
  }

  public HttpStatusException(String message) {
    this(message, -1);
  }

  public HttpStatusException(String message, int statusCode) {
    this(message, statusCode, null);
  }

  public HttpStatusException(String message, int statusCode, Throwable cause) {
    super(message, cause);
    this.statusCode = statusCode;
  }
}
