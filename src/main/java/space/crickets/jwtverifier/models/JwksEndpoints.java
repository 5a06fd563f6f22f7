package space.crickets.jwtverifier.models;

import java.util.List;

import lombok.Data;

/**
 * The JWKS URLs that signing keys are fetched from. An application declares this as a bean.
 */
@Data
public class JwksEndpoints {
  private List<String> urls;
}
