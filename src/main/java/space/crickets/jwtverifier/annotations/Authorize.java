package space.crickets.jwtverifier.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * With both lists empty there is no group or scope check, so any token that parses and matches its
 * claims passes.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Authorize {
  /**
   * At least one of these groups (or one of the scopes) must be in the JWT to pass the auth.
   */
  String[] groups() default {};

  /**
   * At least one of these scopes (or one of the groups) must be in the JWT to pass the auth.
   */
  String[] scopes() default {};
}
