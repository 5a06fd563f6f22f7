package space.crickets.jwtverifier.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specify one or more of these to specify claims that must be in the JWT.
 */
@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface MatchClaim {
  /**
   * The name of the JWT field to match against.
   *
   * @see BindClaim
   */
  String value() default "";

  /**
   * If this is false, you can specify a claim that doesn't exist. If it's true, and this claim is not included in the JWT,
   * the client will get an UnauthorizedException.
   */
  boolean ensureClaimExists() default true;
}
