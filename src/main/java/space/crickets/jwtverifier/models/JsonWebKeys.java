package space.crickets.jwtverifier.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

/**
 * A JWKS document, as served by each of the {@link JwksEndpoints}.
 */
@Data
public class JsonWebKeys {
  @SerializedName("keys")
  private List<JsonWebKey> keys;
}
