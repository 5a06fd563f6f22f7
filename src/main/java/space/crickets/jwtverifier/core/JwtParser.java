package space.crickets.jwtverifier.core;

import io.jsonwebtoken.Claims;

import org.springframework.stereotype.Component;

/**
 * This doesn't do much by itself, but you can @Bean to set the inner parser to a mocked parser.
 */
@Component
public class JwtParser {
  private final io.jsonwebtoken.JwtParser actualParser;

  /**
   * To mock the parser, just replace the "actualJwtParser" configuration.
   */
  public JwtParser(io.jsonwebtoken.JwtParser actualParser) {
    this.actualParser = actualParser;
  }

  /**
   * Parse the jwt, trim it, and remove the "Bearer " at the beginning.
   */
  public Claims parse(String jwt) {
    jwt = jwt.trim();
    // Keeps only the text after the last space, so "Bearer abc" and a bare "abc" both give "abc".
    // A null jwt throws at trim.
    int lastIndexOfSpace = jwt.lastIndexOf(' ');
    if (lastIndexOfSpace >= 0) {
      // remove the part up to the space
      jwt = jwt.substring(lastIndexOfSpace + 1);
    }
    // only signed tokens are accepted
    return actualParser.parseClaimsJws(jwt).getBody();
  }
}
