// A plain stand-in for the identity provider, an outside sign-in service that is not rebuilt here.
// JDK only; run it with `java stubs/IssuerStub.java PORT`. It listens on 127.0.0.1:PORT with an RSA
// key pair and key id made at start. GET /v1/keys answers the JWKS with that public key. POST /token
// takes a JSON object of claims as the body and answers a compact RS256 JWS of those claims, as sent.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

public class IssuerStub {
  public static void main(String[] args) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keyPair = generator.generateKeyPair();
    RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
    String keyId = UUID.randomUUID().toString();
    String jwks = String.format("{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"alg\":\"RS256\",\"kid\":\"%s\",\"n\":\"%s\",\"e\":\"%s\"}]}",
        keyId, base64Url(unsigned(publicKey.getModulus())), base64Url(unsigned(publicKey.getPublicExponent())));

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/v1/keys", exchange -> answer(exchange, 200, jwks));
    server.createContext("/token", exchange -> {
      if (!"POST".equals(exchange.getRequestMethod())) {
        answer(exchange, 405, "POST a JSON object of claims");
        return;
      }
      String header = String.format("{\"alg\":\"RS256\",\"kid\":\"%s\"}", keyId);
      String signingInput = base64Url(header.getBytes(StandardCharsets.UTF_8)) + "."
          + base64Url(exchange.getRequestBody().readAllBytes());
      try {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        answer(exchange, 200, signingInput + "." + base64Url(signature.sign()));
      } catch (Exception e) {
        answer(exchange, 500, e.toString());
      }
    });
    server.start();
    System.out.println("Issuer stand-in on http://127.0.0.1:" + args[0] + " with key id " + keyId);
  }

  private static void answer(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  // BigInteger adds a leading zero byte when the top bit is set; a JWK holds the unsigned bytes.
  private static byte[] unsigned(BigInteger value) {
    byte[] bytes = value.toByteArray();
    return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
  }

  private static String base64Url(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
}
