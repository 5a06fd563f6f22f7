/*
 * Runs the verifier's annotations against a Spring context that holds the verifier configuration,
 * the GuineaPig bean and Mockito mocks of JwtParser and Beacon. Each token string is stubbed in
 * setup, so a token either makes parse throw UnauthorizedException or yields a fixed set of
 * claims; no real token is decoded. Each test calls an annotated GuineaPig method and then checks
 * the Beacon mock. A recorded signal or location call shows the body ran, and zero interactions
 * show the call was stopped first. The Beacon mock is reset after each accepted call so the next
 * verify sees only the next call.
 */
package space.crickets.jwtverifier;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import io.jsonwebtoken.impl.DefaultClaims;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.junit4.SpringRunner;

import space.crickets.jwtverifier.config.JwtVerifierConfiguration;
import space.crickets.jwtverifier.core.JwtParser;
import space.crickets.jwtverifier.exceptions.UnauthorizedException;
import space.crickets.jwtverifier.models.JwksEndpoints;

/**
 * Restricting the context to these two classes keeps out anything else on the test classpath.
 */
@SpringBootTest(classes = {
	JwtVerifierConfiguration.class,
	AuthorizeAndRelatedAnnotationsTests.TestConfig.class})
@RunWith(SpringRunner.class)
public class AuthorizeAndRelatedAnnotationsTests {

	// Importing GuineaPig registers it as a bean, so the tests call the container's instance of it
	// rather than one built by hand.
	@Configuration
	@Import(GuineaPig.class)
	public static class TestConfig {

		@Bean
		public JwksEndpoints jwksEndpoints() {
			return new JwksEndpoints();
		}
	}

	// Replacing the parser bean means a token is valid or not only by the stubs below, never by
	// its signature.
	@MockBean private JwtParser jwtParser;
	// The GuineaPig bean is built with this mock, so its calls record whether each method body
	// ran.
	@MockBean private Beacon beacon;
	@Autowired private GuineaPig guineaPig;

	// These strings are only keys for the parser stubs; their text carries no token structure.
	private String badJwt = "badJwt";

	private String goodJwtWithScope1AndGroup2 = "goodJwtWithScope1AndGroup2";
	private String goodJwtWithScope1 = "goodJwtWithScope1";
	private String goodJwtWithGroup2 = "goodJwtWithGroup2";
	private String goodJwtWithLocationSeattle = "goodJwtWithLocationSeattle";
	private String goodJwtWithLocationSanFrancisco = "goodJwtWithLocationSanFrancisco";
	private String goodJwtWithoutLocation = "goodJwtWithoutLocation";
	private String goodJwtWithNumericLocation = "goodJwtWithNumericLocation";

	@Before
	public void setup() {
		Mockito.when(jwtParser.parse(badJwt)).thenThrow(new UnauthorizedException(badJwt));

		// Both claim lists are set here, so this token meets the scope list and the group list of
		// every GuineaPig method.
		Mockito.when(jwtParser.parse(goodJwtWithScope1AndGroup2)).thenReturn(new DefaultClaims(
			ImmutableMap.of(
				"scp", Lists.newArrayList("scope0", "scope1"),
				"groups", Lists.newArrayList("group2"))));

		Mockito.when(jwtParser.parse(goodJwtWithScope1)).thenReturn(new DefaultClaims(
			ImmutableMap.of("scp", Lists.newArrayList("scope0", "scope1"))));

		Mockito.when(jwtParser.parse(goodJwtWithGroup2)).thenReturn(new DefaultClaims(
			ImmutableMap.of("groups", Lists.newArrayList("group2"))));

		Mockito.when(jwtParser.parse(goodJwtWithLocationSeattle)).thenReturn(new DefaultClaims(
			ImmutableMap.of("loc", "Seattle")));

		Mockito.when(jwtParser.parse(goodJwtWithLocationSanFrancisco)).thenReturn(new DefaultClaims(
			ImmutableMap.of("loc", "San Francisco")));

		// An empty claims map lets the tests see how a missing "loc" claim is treated.
		Mockito.when(jwtParser.parse(goodJwtWithoutLocation)).thenReturn(new DefaultClaims(
			ImmutableMap.of()));

		// The claim is the integer 98101, not a string, for the binding failure case.
		Mockito.when(jwtParser.parse(goodJwtWithNumericLocation)).thenReturn(new DefaultClaims(
			ImmutableMap.of("loc", 98101)));
	}

	@Test
	public void authorize() {
		guineaPig.authorize(goodJwtWithScope1AndGroup2);
		Mockito.verify(beacon).signal();
		// Without this reset the earlier signal call would make verifyZeroInteractions fail.
		Mockito.reset(beacon);

		// The call throws before the body runs.
		Assert.assertThrows(UnauthorizedException.class, () -> guineaPig.authorize(badJwt));
		Mockito.verifyZeroInteractions(beacon);
	}

	@Test
	public void authorizeWithScopes() {
		// The claims hold "scope0" and "scope1" and the method lists "scope1" and "scope2", so one
		// shared scope is expected to be enough.
		guineaPig.authorizeWithScopes(goodJwtWithScope1AndGroup2);
		Mockito.verify(beacon).signal();
		Mockito.reset(beacon);

		guineaPig.authorizeWithScopes(goodJwtWithScope1);
		Mockito.verify(beacon).signal();
		Mockito.reset(beacon);

		// This token has only a groups claim, so the scope requirement fails.
		Assert.assertThrows(UnauthorizedException.class, () -> guineaPig.authorizeWithScopes(goodJwtWithGroup2));
		Mockito.verifyZeroInteractions(beacon);
	}

	@Test
	public void authorizeWithGroups() {
		guineaPig.authorizeWithGroups(goodJwtWithScope1AndGroup2);
		Mockito.verify(beacon).signal();
		Mockito.reset(beacon);

		guineaPig.authorizeWithGroups(goodJwtWithGroup2);
		Mockito.verify(beacon).signal();
		Mockito.reset(beacon);

		Assert.assertThrows(UnauthorizedException.class, () -> guineaPig.authorizeWithGroups(goodJwtWithScope1));
		Mockito.verifyZeroInteractions(beacon);
	}

	@Test
	public void authorizeWithGroupsAndScopes() {
		guineaPig.authorizeWithGroupsAndScopes(goodJwtWithScope1AndGroup2);
		Mockito.verify(beacon).signal();
		Mockito.reset(beacon);

		// Passing with only group2 here and only scope1 below shows the test expects either list
		// to be enough when both are given.
		guineaPig.authorizeWithGroupsAndScopes(goodJwtWithGroup2);
		Mockito.verify(beacon).signal();
		Mockito.reset(beacon);

		guineaPig.authorizeWithGroupsAndScopes(goodJwtWithScope1);
		Mockito.verify(beacon).signal();
		Mockito.reset(beacon);

		// The San Francisco token has neither "scp" nor "groups", so both requirements fail.
		Assert.assertThrows(UnauthorizedException.class, () -> guineaPig.authorizeWithGroupsAndScopes(goodJwtWithLocationSanFrancisco));
		Mockito.verifyZeroInteractions(beacon);
	}

	@Test
	public void authorizeWithoutJwtAnnotation() {
		// The method has no @Jwt parameter, and the test expects a RuntimeException before the
		// body runs.
		Assert.assertThrows(RuntimeException.class, () -> guineaPig.authorizeWithoutJwtAnnotation(goodJwtWithLocationSanFrancisco));
		Mockito.verifyZeroInteractions(beacon);
	}

	@Test
	public void authorizeWithStrictMatchClaim() {
		guineaPig.authorizeWithStrictMatchClaim("Seattle", goodJwtWithLocationSeattle);
		Mockito.verify(beacon).signal();
		Mockito.reset(beacon);

		// The argument "Bellevue" differs from the claim "Seattle", so the strict match rejects
		// the call.
		Assert.assertThrows(RuntimeException.class, () -> guineaPig.authorizeWithStrictMatchClaim("Bellevue", goodJwtWithLocationSeattle));
		Mockito.verifyZeroInteractions(beacon);
		Mockito.reset(beacon);

		Assert.assertThrows(RuntimeException.class, () -> guineaPig.authorizeWithStrictMatchClaim("Seattle", goodJwtWithLocationSanFrancisco));
		Mockito.verifyZeroInteractions(beacon);
		Mockito.reset(beacon);

		// A strict match also rejects a token that has no "loc" claim.
		Assert.assertThrows(RuntimeException.class, () -> guineaPig.authorizeWithStrictMatchClaim("Seattle", goodJwtWithoutLocation));
		Mockito.verifyZeroInteractions(beacon);
	}

	@Test
	public void authorizeWithLenientMatchClaim() {
		guineaPig.authorizeWithLenientMatchClaim("Seattle", goodJwtWithLocationSeattle);
		Mockito.verify(beacon).signal();
		Mockito.reset(beacon);

		Assert.assertThrows(RuntimeException.class, () -> guineaPig.authorizeWithLenientMatchClaim("Bellevue", goodJwtWithLocationSeattle));
		Mockito.verifyZeroInteractions(beacon);
		Mockito.reset(beacon);

		Assert.assertThrows(RuntimeException.class, () -> guineaPig.authorizeWithLenientMatchClaim("Seattle", goodJwtWithLocationSanFrancisco));
		Mockito.verifyZeroInteractions(beacon);
		Mockito.reset(beacon);

		// With ensureClaimExists false, a missing claim lets the call through.
		guineaPig.authorizeWithLenientMatchClaim("Seattle", goodJwtWithoutLocation);
		Mockito.verify(beacon).signal();
	}

	@Test
	public void authorizeWithBindClaim() {
		ArgumentCaptor<String> captor = ArgumentCaptor.forClass(String.class);

		// A null argument is expected to be replaced by the claim value "Seattle".
		guineaPig.authorizeWithBindClaim(null, goodJwtWithLocationSeattle);
		Mockito.verify(beacon).location(captor.capture());
		Assert.assertEquals("Seattle", captor.getValue());
		Mockito.reset(beacon);

		// The claim value also replaces a non-null argument, so "Bellevue" becomes "Seattle".
		guineaPig.authorizeWithBindClaim("Bellevue", goodJwtWithLocationSeattle);
		Mockito.verify(beacon).location(captor.capture());
		Assert.assertEquals("Seattle", captor.getValue());
		Mockito.reset(beacon);

		// With no "loc" claim the caller's "Miami" reaches the body.
		guineaPig.authorizeWithBindClaim("Miami", goodJwtWithoutLocation);
		Mockito.verify(beacon).location(captor.capture());
		Assert.assertEquals("Miami", captor.getValue());
		Mockito.reset(beacon);

		// The integer claim 98101 cannot be bound to the String parameter, so the call throws and
		// the body never runs.
		Assert.assertThrows(RuntimeException.class, () -> guineaPig.authorizeWithBindClaim("Seattle", goodJwtWithNumericLocation));
		Mockito.verifyZeroInteractions(beacon);
	}

	@Test
	public void authorizeAnnotationMissing() {
		// The method has no @Authorize, so the bad token is expected to go unchecked and the body
		// still signals.
		guineaPig.authorizeAnnotationMissing("Seattle", badJwt);
		Mockito.verify(beacon).signal();
	}
}
