package space.crickets.jwtverifier.core;

import com.google.gson.Gson;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.SigningKeyResolverAdapter;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import space.crickets.jwtverifier.exceptions.UnauthorizedException;
import space.crickets.jwtverifier.models.JsonWebKeys;
import space.crickets.jwtverifier.models.JwksEndpoints;

/**
 * Resolves signing key from HTTP URLs.
 */
@Component
public class HttpSigningKeyResolver extends SigningKeyResolverAdapter {
  private static final Logger log = LogManager.getLogger(HttpSigningKeyResolver.class);
  private final JwksEndpoints jwksEndpoints;
  private final OkHttpClient okHttpClient;
  /**
   * Maps key id to RSA public key. It is guarded by this, and it is cleared and refilled on a miss,
   * unless a refill in the last MISSED_REFRESH_PAUSE_MILLIS also missed.
   */
  private final Map<String, Key> keyMap = new HashMap<>();
  private static final long MISSED_REFRESH_PAUSE_MILLIS = 30_000;
  /**
   * When the last refill that did not find its key id ended. It is guarded by this.
   */
  private long lastMissedRefreshMillis;
  private final Gson gson = new Gson();

  public HttpSigningKeyResolver(JwksEndpoints jwksEndpoints, @Qualifier("jwtVerifierHttpClient") OkHttpClient okHttpClient) {
    this.jwksEndpoints = jwksEndpoints;
    this.okHttpClient = okHttpClient;
  }

  @Override
  public Key resolveSigningKey(JwsHeader header, Claims claims) {
    // One lock covers lookup and refresh, so concurrent misses fetch one after another and no
    // reader sees a half-filled map.
    synchronized (this) {
      Key key = keyMap.get(header.getKeyId());
      if (key != null) {
        return key;
      } else if (System.currentTimeMillis() - lastMissedRefreshMillis >= MISSED_REFRESH_PAUSE_MILLIS) {
        log.info(String.format("Encountered unknown keyId '%s', issuer '%s'.", header.getKeyId(), claims.getIssuer()));
        // An unknown kid refetches every endpoint, so rotated keys are picked up without a
        // restart. After a refetch that still misses, misses skip it for a while, so tokens with
        // made-up key ids neither flood the endpoints nor keep this lock held.
        updateKeys();
        key = keyMap.get(header.getKeyId());
        if (key != null) {
          return key;
        }
        lastMissedRefreshMillis = System.currentTimeMillis();
      }
    }
    // throw outside the synchronize block
    throw new UnauthorizedException(String.format("Even after refreshing keys, this keyId '%s', issuer '%s' remains unknown.",
        header.getKeyId(), claims.getIssuer()));
  }

  /**
   * The map is cleared first. If an endpoint fails partway, the map stays partial until the next
   * miss, and the RuntimeException leaves through resolveSigningKey.
   */
  private void updateKeys() {
    // just replace this all
    keyMap.clear();
    // get all keys from all sources
    for (String url : jwksEndpoints.getUrls()) {
      Request request = new Request.Builder().url(url).addHeader("Accept", "application/json").get().build();
      try (Response response = okHttpClient.newCall(request).execute()) {
        if (!response.isSuccessful()) {
          throw new RuntimeException(String.format("Failed to call \"%s\" to get updated public keys. Got response code %d.", url,
              response.code()));
        }
        JsonWebKeys keys = gson.fromJson(response.body().string(), JsonWebKeys.class);
        keys.getKeys().forEach(key -> {
          // Only RSA keys marked for signing are kept; all other entries are skipped.
          if (key.getKeyType().equalsIgnoreCase("RSA") && "sig".equalsIgnoreCase(key.getPublicKeyUse())) {
            // Modulus and exponent are base64url. Signum 1 keeps them positive when the top bit is
            // set, so byte 0x80 reads as 128 rather than -128. For example, "AQAB" gives bytes 01
            // 00 01, which is 65537.
            RSAPublicKeySpec rsaPublicKeySpec =
                new RSAPublicKeySpec(new BigInteger(1, Base64.getUrlDecoder().decode(key.getModulus())),
                    new BigInteger(1, Base64.getUrlDecoder().decode(key.getExponent())));
            try {
              PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(rsaPublicKeySpec);
              // If two endpoints publish the same kid, the one fetched later wins.
              keyMap.put(key.getKeyId(), publicKey);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
              throw new RuntimeException("Failed to obtain public key for kid=" + key.getKeyId(), e);
            }
          }
        });
      } catch (IOException e) {
        throw new RuntimeException(String.format("Failed to call '%s' to get updated public keys.", url), e);
      }
    }
  }
}
