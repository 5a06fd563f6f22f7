/*
 * Gson target for one key entry in a JWKS response; SerializedName maps the short JSON names such
 * as kty, kid, n and e onto these fields, and Lombok @Data generates their accessors.
 */
package space.crickets.jwtverifier.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

@Data
public class JsonWebKey {
  @SerializedName("kty")
  private String keyType;
  @SerializedName("use")
  private String publicKeyUse;
  @SerializedName("key_ops")
  private List<String> keyOperations;
  @SerializedName("alg")
  private String algorithm;
  @SerializedName("kid")
  private String keyId;
  @SerializedName("e")
  private String exponent;
  @SerializedName("n")
  private String modulus;
}
