/*
 * Checks that HttpSigningKeyResolver fetches JSON Web Key sets over HTTP from every configured
 * endpoint, caches them, and refetches when a key id is missing from the cache. Spring builds the
 * resolver with the OkHttpClient bean from TestConfig and a mocked JwksEndpoints. The mock's URLs
 * point at two local MockWebServer instances, each queued with two identical responses, so request
 * counts reveal every fetch. The second test builds a resolver by hand to check that a raw key set
 * with key_ops and an entry without use still loads.
 */
package space.crickets.jwtverifier.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.collect.Lists;
import com.google.gson.Gson;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

import space.crickets.jwtverifier.exceptions.UnauthorizedException;
import space.crickets.jwtverifier.models.JsonWebKey;
import space.crickets.jwtverifier.models.JsonWebKeys;
import space.crickets.jwtverifier.models.JwksEndpoints;

@RunWith(SpringRunner.class)
@ContextConfiguration(
    classes = {
        HttpSigningKeyResolver.class,
        HttpSigningKeyResolverTest.TestConfig.class
    })
public class HttpSigningKeyResolverTest {

  @Configuration
  public static class TestConfig {
    /**
     * Supplies the OkHttpClient bean, under the name jwtVerifierHttpClient, that the Spring
     * context offers the resolver; a default client is enough because both servers are local.
     */
    @Bean(name = "jwtVerifierHttpClient")
    public OkHttpClient okHttpClient() {
      return new OkHttpClient();
    }
  }

  @Autowired private HttpSigningKeyResolver subject;
  // Replaced by a Mockito mock in the context, so setUp can point getUrls at the local servers.
  @MockBean private JwksEndpoints jwksEndpoints;

  private final Gson gson = new Gson();
  private MockWebServer issuer1;
  private MockWebServer issuer2;
  // These mocks are rebuilt for each test because JUnit creates a new instance per test method, so
  // stubbing changed in one test does not carry into another.
  private Claims claims = mock(Claims.class);
  private JwsHeader header1 = mock(JwsHeader.class);
  private JwsHeader header2 = mock(JwsHeader.class);
  private JwsHeader header3 = mock(JwsHeader.class);

  @Before
  public void setUp() throws IOException {
    when(claims.getIssuer()).thenReturn("issuer-x");
    when(header1.getKeyId()).thenReturn("VAHJAzfLA-PKq-FFWWGa3uLqVp0WdzBdeQtkNpioVy0");
    issuer1 = new MockWebServer();
    // Two identical responses are queued: one for the first fetch and one for the refetch that an
    // unknown key id triggers.
    issuer1.enqueue(
        new MockResponse()
            .setBody(
                gson.toJson(
                    getJsonWebKeys(
                        "VAHJAzfLA-PKq-FFWWGa3uLqVp0WdzBdeQtkNpioVy0",
                        "sqcYAO92GaOR-1cSMoVJnbsh3UAFNKwt1Z0YXqMZRvuNQpyY6lZqJDsOhzhi5w_oJOKKUL2TKMf65xfJGyjDM8u8ZIpOyPk9OZJ4OXR_cRe2Wk9l8Eso9s7IuF7cZCmgrurW3famcL-X9tquWGUeDc6OC0IHPuctZsG9alUxsQzLJvZdL8fFpQ_VkqQakryC1hC_wp3wNXIAlWHkWkQjFkEGQWX19aOv8vRJIbG4XyWDJeEsQt9Yv5lRbqzrIyArbT5NPGBDRmmoeKinKzhOG9kLgmngNqUxumk5lGO2Y7Nh2Mg2uegBRbfkIc-5zPivoC-i0jJq4Iv-FVBJocBzXw"))));
    issuer1.enqueue(
        new MockResponse()
            .setBody(
                gson.toJson(
                    getJsonWebKeys(
                        "VAHJAzfLA-PKq-FFWWGa3uLqVp0WdzBdeQtkNpioVy0",
                        "sqcYAO92GaOR-1cSMoVJnbsh3UAFNKwt1Z0YXqMZRvuNQpyY6lZqJDsOhzhi5w_oJOKKUL2TKMf65xfJGyjDM8u8ZIpOyPk9OZJ4OXR_cRe2Wk9l8Eso9s7IuF7cZCmgrurW3famcL-X9tquWGUeDc6OC0IHPuctZsG9alUxsQzLJvZdL8fFpQ_VkqQakryC1hC_wp3wNXIAlWHkWkQjFkEGQWX19aOv8vRJIbG4XyWDJeEsQt9Yv5lRbqzrIyArbT5NPGBDRmmoeKinKzhOG9kLgmngNqUxumk5lGO2Y7Nh2Mg2uegBRbfkIc-5zPivoC-i0jJq4Iv-FVBJocBzXw"))));
    issuer1.start();
    // This key id exists only in issuer2's set.
    when(header2.getKeyId()).thenReturn("FNkBSphjNva0T0TS");
    issuer2 = new MockWebServer();
    issuer2.enqueue(
        new MockResponse()
            .setBody(
                gson.toJson(
                    getJsonWebKeys(
                        "FNkBSphjNva0T0TS",
                        "AO3s-M4aw1R2xI_YEx1AKksYjul1aFdCSgmdoMM2IC9uVmMdriKO1RnJXixej3_B0ELeUJFmhudA00tSQwXNSr27RTqlHagUFpGIQOeRX_r2Wnh4G5v08BuhUL1aQkeUYy0B6qppkAO51bLbjuSYs9Z1TiVlbIEbFGfwMtn9MGAjhVjYjYCTJQj7hhO2YwRnPDGaCjQ4QEnqQFTj2YVEfV82NHZJWCN3W37sIXdJy7pygiIaUI18YuQHedN-7WHwu1RXn9R_cuGToHQi3vGV0HctpRrCJ5VGMbs6DI3SwocoYeFweb36xGuysJtZy42Je15iWcrypAPmc7Fx8t7gMM8="))));
    issuer2.enqueue(
        new MockResponse()
            .setBody(
                gson.toJson(
                    getJsonWebKeys(
                        "FNkBSphjNva0T0TS",
                        "AO3s-M4aw1R2xI_YEx1AKksYjul1aFdCSgmdoMM2IC9uVmMdriKO1RnJXixej3_B0ELeUJFmhudA00tSQwXNSr27RTqlHagUFpGIQOeRX_r2Wnh4G5v08BuhUL1aQkeUYy0B6qppkAO51bLbjuSYs9Z1TiVlbIEbFGfwMtn9MGAjhVjYjYCTJQj7hhO2YwRnPDGaCjQ4QEnqQFTj2YVEfV82NHZJWCN3W37sIXdJy7pygiIaUI18YuQHedN-7WHwu1RXn9R_cuGToHQi3vGV0HctpRrCJ5VGMbs6DI3SwocoYeFweb36xGuysJtZy42Je15iWcrypAPmc7Fx8t7gMM8="))));
    issuer2.start();
    // This key id appears in neither set and drives the failure path.
    when(header3.getKeyId()).thenReturn("some weird key");
    // Both URLs come back in one list, which is why a single resolve makes one request to each
    // server.
    when(jwksEndpoints.getUrls())
        .thenReturn(Lists.newArrayList(issuer1.url("/v1/keys").toString(),
            issuer2.url("/v1/keys").toString()));
  }

  @After
  public void tearDown() throws IOException {
    issuer1.shutdown();
    issuer2.shutdown();
  }

  @Test
  public void happyPath() {
    // The cache starts empty, so the first resolve makes one request to each endpoint.
    subject.resolveSigningKey(header1, claims);
    assertEquals(1, issuer1.getRequestCount());
    assertEquals(1, issuer2.getRequestCount());
    // The same key id again is served from the cache, so both counts stay at 1.
    subject.resolveSigningKey(header1, claims);
    assertEquals(1, issuer1.getRequestCount());
    assertEquals(1, issuer2.getRequestCount());
    // header2's key lives only in issuer2's set, and no new request is made, so the first resolve
    // already loaded both sets.
    subject.resolveSigningKey(header2, claims);
    assertEquals(1, issuer1.getRequestCount());
    assertEquals(1, issuer2.getRequestCount());
    // Make sure a new call is made for a new key id.
    // An unknown key id must end in UnauthorizedException.
    assertThrows(UnauthorizedException.class, () -> subject.resolveSigningKey(header3, claims));
    // Both counts go from 1 to 2, so the miss refetched every set before the exception was thrown.
    assertEquals(2, issuer1.getRequestCount());
    assertEquals(2, issuer2.getRequestCount());
    // Right after a refetch that missed, another miss is refused without calling the endpoints.
    assertThrows(UnauthorizedException.class, () -> subject.resolveSigningKey(header3, claims));
    assertEquals(2, issuer1.getRequestCount());
    assertEquals(2, issuer2.getRequestCount());
  }

  @Test
  public void keySetWithKeyOperationsAndAnEntryWithoutUse() throws IOException {
    // key_ops is an array of strings, and use may be left out; neither may stop the set from loading.
    String modulus = "sqcYAO92GaOR-1cSMoVJnbsh3UAFNKwt1Z0YXqMZRvuNQpyY6lZqJDsOhzhi5w_oJOKKUL2TKMf65xfJGyjDM8u8ZIpOyPk9OZJ4OXR_cRe2Wk9l8Eso9s7IuF7cZCmgrurW3famcL-X9tquWGUeDc6OC0IHPuctZsG9alUxsQzLJvZdL8fFpQ_VkqQakryC1hC_wp3wNXIAlWHkWkQjFkEGQWX19aOv8vRJIbG4XyWDJeEsQt9Yv5lRbqzrIyArbT5NPGBDRmmoeKinKzhOG9kLgmngNqUxumk5lGO2Y7Nh2Mg2uegBRbfkIc-5zPivoC-i0jJq4Iv-FVBJocBzXw";
    MockWebServer issuer3 = new MockWebServer();
    // Raw JSON is used instead of getJsonWebKeys so the body can carry key_ops and leave out use,
    // which the helper never does.
    issuer3.enqueue(new MockResponse().setBody("{\"keys\":["
        + "{\"kty\":\"RSA\",\"kid\":\"no-use\",\"e\":\"AQAB\",\"n\":\"" + modulus + "\"},"
        + "{\"kty\":\"RSA\",\"use\":\"sig\",\"key_ops\":[\"verify\"],\"kid\":\"with-ops\",\"e\":\"AQAB\",\"n\":\"" + modulus + "\"}]}"));
    // Restubbing points the shared mock at the single new server, and header1 is reused with the
    // id of the second entry.
    when(jwksEndpoints.getUrls()).thenReturn(Lists.newArrayList(issuer3.url("/v1/keys").toString()));
    when(header1.getKeyId()).thenReturn("with-ops");
    // The resolver is built directly with a new client instead of using the autowired subject; a
    // non-null key means the whole set parsed and the with-ops entry was found.
    assertNotNull(new HttpSigningKeyResolver(jwksEndpoints, new OkHttpClient()).resolveSigningKey(header1, claims));
    issuer3.shutdown();
  }

  // Builds a set holding one RSA signing key with the given id and modulus; the other fields are
  // the same for every key the tests serve.
  private JsonWebKeys getJsonWebKeys(String keyId, String modulus) {
    JsonWebKey jsonWebKey = new JsonWebKey();
    jsonWebKey.setKeyType("RSA");
    jsonWebKey.setAlgorithm("RS256");
    jsonWebKey.setKeyId(keyId);
    jsonWebKey.setPublicKeyUse("sig");
    jsonWebKey.setExponent("AQAB");
    jsonWebKey.setModulus(modulus);
    JsonWebKeys jsonWebKeys = new JsonWebKeys();
    jsonWebKeys.setKeys(Lists.newArrayList(jsonWebKey));
    return jsonWebKeys;
  }
}
