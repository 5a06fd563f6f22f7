/*
 * Checks that an @Authorize method runs for an RS256 token signed by the key the JWKS serves, and
 * is refused without running for a token signed by another key under the same key id. A
 * MockWebServer stands in for the issuer with one queued JWKS answer, the JwksEndpoints bean is
 * pointed at it, and the mocked Beacon shows whether the method body ran.
 */
package space.crickets.jwtverifier;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.context.junit4.SpringRunner;

import space.crickets.jwtverifier.config.JwtVerifierConfiguration;
import space.crickets.jwtverifier.exceptions.UnauthorizedException;
import space.crickets.jwtverifier.models.JwksEndpoints;

/**
 * Real RS256 tokens through the beans JwtVerifierConfiguration joins, with the key served as a JWKS.
 */
@SpringBootTest(classes = {
	JwtVerifierConfiguration.class,
	AuthorizeAndRelatedAnnotationsTests.TestConfig.class})
@RunWith(SpringRunner.class)
public class SignedTokenTests {

	// As a JUnit rule the server is started before each test and shut down after it, so its URL is
	// only known inside the test.
	@Rule public MockWebServer issuer = new MockWebServer();
	@MockBean private Beacon beacon;
	// The test points this bean at its own JWKS server.
	@Autowired private JwksEndpoints jwksEndpoints;
	@Autowired private GuineaPig guineaPig;

	@Test
	public void signedTokenRunsOnlyWithTheServedKey() throws Exception {
		KeyPair keyPair = newKeyPair();
		String modulus = Base64.getUrlEncoder().encodeToString(((RSAPublicKey) keyPair.getPublic()).getModulus().toByteArray());
		issuer.enqueue(new MockResponse().setBody(
			"{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"kid\":\"key1\",\"e\":\"AQAB\",\"n\":\"" + modulus + "\"}]}"));
		// Replaces the bean's URL list with this server's key path.
		jwksEndpoints.setUrls(Collections.singletonList(issuer.url("/v1/keys").toString()));

		guineaPig.authorizeWithScopes("Bearer " + token(keyPair.getPrivate()));
		Mockito.verify(beacon).signal();
		// Clears the signal() call recorded above, or verifyZeroInteractions below would fail on
		// it.
		Mockito.reset(beacon);

		// Same key id, but signed with a key the JWKS does not hold.
		String forged = token(newKeyPair().getPrivate());
		Assert.assertThrows(UnauthorizedException.class, () -> guineaPig.authorizeWithScopes(forged));
		Mockito.verifyZeroInteractions(beacon);
	}

	// Sets only the kid header and an scp claim holding scope1, with no expiry or issuer.
	private static String token(PrivateKey signingKey) {
		return Jwts.builder().setHeaderParam("kid", "key1").claim("scp", Collections.singletonList("scope1"))
			.signWith(SignatureAlgorithm.RS256, signingKey).compact();
	}

	// Each call makes a fresh 2048-bit pair, so two calls give keys that cannot verify each
	// other's signatures.
	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}
}
