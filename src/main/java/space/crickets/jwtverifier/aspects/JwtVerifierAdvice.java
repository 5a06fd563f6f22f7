package space.crickets.jwtverifier.aspects;

import io.jsonwebtoken.Claims;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

import space.crickets.jwtverifier.annotations.Authorize;
import space.crickets.jwtverifier.annotations.BindClaim;
import space.crickets.jwtverifier.annotations.Jwt;
import space.crickets.jwtverifier.annotations.MatchClaim;
import space.crickets.jwtverifier.core.JwtVerifier;

/**
 * Runs {@link JwtVerifier} around every method annotated with {@link Authorize}, before its body.
 */
@Aspect
@Component
public class JwtVerifierAdvice {
  private final JwtVerifier jwtVerifier;

  public JwtVerifierAdvice(JwtVerifier jwtVerifier) {
    this.jwtVerifier = jwtVerifier;
  }

  /**
   * The @Jwt argument is the token (null without one, which the verifier refuses), and each
   * {@link MatchClaim} argument must equal its claim. After that, each {@link BindClaim} argument is
   * replaced by its claim, read as the parameter's type, where the token holds that claim.
   */
  @Around("@annotation(authorize)")
  public Object authorize(ProceedingJoinPoint joinPoint, Authorize authorize) throws Throwable {
    Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
    Annotation[][] parameterAnnotations = method.getParameterAnnotations();
    Object[] args = joinPoint.getArgs();
    String jwt = null;
    Map<MatchClaim, Object> matchClaimMap = new HashMap<>();
    for (int i = 0; i < args.length; i++) {
      for (Annotation annotation : parameterAnnotations[i]) {
        if (annotation instanceof Jwt) {
          jwt = (String) args[i];
        } else if (annotation instanceof MatchClaim) {
          matchClaimMap.put((MatchClaim) annotation, args[i]);
        }
      }
    }
    Claims claims = jwtVerifier.verify(jwt, authorize, matchClaimMap);
    for (int i = 0; i < args.length; i++) {
      for (Annotation annotation : parameterAnnotations[i]) {
        if (annotation instanceof BindClaim && claims.containsKey(((BindClaim) annotation).value())) {
          args[i] = claims.get(((BindClaim) annotation).value(), method.getParameterTypes()[i]);
        }
      }
    }
    return joinPoint.proceed(args);
  }
}
