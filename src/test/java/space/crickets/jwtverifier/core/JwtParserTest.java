/*
 * Checks that JwtParser strips any leading scheme word and surrounding spaces from an
 * authorization value and hands only the token to the wrapped io.jsonwebtoken parser, which
 * Mockito injects as a mock.
 */
package space.crickets.jwtverifier.core;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class JwtParserTest {

  @Mock private io.jsonwebtoken.JwtParser actualJwtParser;

  @InjectMocks private JwtParser subject;

  @Before
  public void setup() {
    Jws<Claims> jwt = mock(Jws.class);
    Claims claims = mock(Claims.class);
    when(jwt.getBody()).thenReturn(claims);
    // Any signed token parses to a JWS whose body is a Claims mock rather than null.
    when(actualJwtParser.parseClaimsJws(anyString())).thenReturn(jwt);
  }

  @Test
  public void parseJwt() {
    // A bare token reaches the parser unchanged.
    subject.parse("a.b.c");
    Mockito.verify(actualJwtParser).parseClaimsJws(eq("a.b.c"));
  }

  @Test
  public void parseJwtWithBearerKeyword() {
    // The bearer prefix is dropped, so only the token after it is parsed.
    subject.parse("bearer a.b.c");
    Mockito.verify(actualJwtParser).parseClaimsJws(eq("a.b.c"));
  }

  @Test
  public void parseJwtWithADifferentKeywordAndPaddedWithSpaces() {
    // A keyword other than bearer is dropped the same way, and leading and trailing spaces are
    // trimmed.
    subject.parse(" something-else a.b.c ");
    Mockito.verify(actualJwtParser).parseClaimsJws(eq("a.b.c"));
  }
}
