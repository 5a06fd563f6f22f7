package space.crickets.jwtverifier.config;

import io.jsonwebtoken.Jwts;

import okhttp3.OkHttpClient;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

import space.crickets.jwtverifier.aspects.JwtVerifierAdvice;
import space.crickets.jwtverifier.core.HttpSigningKeyResolver;
import space.crickets.jwtverifier.core.JwtParser;
import space.crickets.jwtverifier.core.JwtVerifier;

@Configuration
@EnableAspectJAutoProxy
@Import({JwtVerifier.class, JwtVerifierAdvice.class, JwtParser.class, HttpSigningKeyResolver.class})
public class JwtVerifierConfiguration implements ApplicationContextAware {
  // Set through ApplicationContextAware. actualJwtParser reads it, so it has to be set before that
  // bean is built.
  private ApplicationContext applicationContext;

  /**
   * If you need to replace with a mock, just define your own OkHttpClient as a "jwtVerifierHttpClient" @Bean. You need to provide
   * an @Qualifier("jwtVerifierHttpClient") if you do.
   */
  @Bean(name = "jwtVerifierHttpClient")
  public OkHttpClient jwtVerifierHttpClient() {
    // A plain client with OkHttp's default timeouts, used for every JWKS fetch.
    return new OkHttpClient();
  }

  /**
   * If you want to provide your own parser, just define a @Bean of actualJwtParser. You need to @Qualifier it if you do this
   */
  @Bean(name = "actualJwtParser")
  public io.jsonwebtoken.JwtParser actualJwtParser() {
    HttpSigningKeyResolver signingKeyResolver = applicationContext.getBean(HttpSigningKeyResolver.class);
    // The parser asks the resolver for a key per token by its key id, so keys come from the JWKS
    // endpoints and not from a fixed key.
    return Jwts.parser().setSigningKeyResolver(signingKeyResolver);
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }
}
