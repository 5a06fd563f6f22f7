/*
 * Parses the raw token through the injected JwtParser, then, if the Authorize annotation lists any
 * groups or scopes, requires at least one to be in the token, then checks each MatchClaim
 * expectation against the parsed claims and returns them. Every failure, including a parse error,
 * ends in UnauthorizedException. The scope/group check runs before the claim checks, so a token
 * missing both is rejected before any claim is compared.
 */
package space.crickets.jwtverifier.core;

import io.jsonwebtoken.Claims;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

import space.crickets.jwtverifier.annotations.Authorize;
import space.crickets.jwtverifier.annotations.MatchClaim;
import space.crickets.jwtverifier.exceptions.UnauthorizedException;

@Component
public class JwtVerifier {
  private final JwtParser jwtParser;

  public JwtVerifier(JwtParser jwtParser) {
    this.jwtParser = jwtParser;
  }

  /**
   * Verify the jwt against the (required) authorize annotation (if applicable), and the specified {@link MatchClaim} annotated fields into
   * the jwt token.
   */
  public Claims verify(String jwt, Authorize authorizeAnnotation, Map<MatchClaim, Object> verifyClaimMap) {
    // A null token has nothing to parse and is rejected before the parser is called.
    if (jwt == null) {
      throw new UnauthorizedException("There's no JWT to verify.");
    }
    Claims actualClaims;
    // Any exception from parsing is wrapped, so callers only ever see UnauthorizedException.
    try {
      actualClaims = jwtParser.parse(jwt);
    } catch (Exception e) {
      throw new UnauthorizedException("Failed to parse jwt", e);
    }
    verifyScopesAndGroups(actualClaims, authorizeAnnotation);
    verifyClaims(actualClaims, verifyClaimMap);
    return actualClaims;
  }

  private void verifyClaims(Claims actualClaims, Map<MatchClaim, Object> verifyClaimMap) {
    verifyClaimMap.forEach((matchClaimAnnotation, expectedValue) -> {
      String claimName = matchClaimAnnotation.value();
      // A claim that is present is always compared, whatever ensureClaimExists says; that flag
      // only decides what happens when the claim is absent.
      if (actualClaims.containsKey(claimName)) {
        Object actualValue = actualClaims.get(claimName);
        // Objects.equals treats null against null as a match; otherwise the expected value's
        // equals decides.
        if (!Objects.equals(expectedValue, actualValue)) {
          throw new UnauthorizedException(String.format("Claim %s was %s, but we expected %s", claimName, actualValue, expectedValue));
        }
      } else if (matchClaimAnnotation.ensureClaimExists()) {
        throw new UnauthorizedException(String.format("Claim %s was missing in the JWT", claimName));
      }
    });
  }

  private void verifyScopesAndGroups(Claims actualClaims, Authorize authorizeAnnotation) {
    // With neither groups nor scopes listed, any parsed token passes this step.
    if (authorizeAnnotation.groups().length == 0 && authorizeAnnotation.scopes().length == 0) {
      return;
    }
    // Scopes that do not match fall through to the group check: with scopes {"read"}, scp
    // ["write"], groups {"admin"} and a groups claim ["admin"], the token passes.
    if (actualClaims.containsKey("scp")) {
      List<String> actualScopes = actualClaims.get("scp", List.class);
      for (String allowedScope : authorizeAnnotation.scopes()) {
        if (actualScopes.contains(allowedScope)) {
          return;
        }
      }
    }
    if (actualClaims.containsKey("groups")) {
      List<String> groups = actualClaims.get("groups", List.class);
      for (String allowedGroup : authorizeAnnotation.groups()) {
        if (groups.contains(allowedGroup)) {
          return;
        }
      }
    }
    // Reached when neither claim is present or when neither overlaps the allowed values.
    throw new UnauthorizedException("Token did not have required groups or scopes");
  }
}
