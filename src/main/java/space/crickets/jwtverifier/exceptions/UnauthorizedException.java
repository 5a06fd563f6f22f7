package space.crickets.jwtverifier.exceptions;

/**
 * Thrown when a call to an @Authorize method is refused, before the method's body runs.
 */
public class UnauthorizedException extends RuntimeException {
  public UnauthorizedException(String message) {
    super(message);
  }

  public UnauthorizedException(String message, Throwable cause) {
    super(message, cause);
  }
}
