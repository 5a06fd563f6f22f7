/*
 * A Spring bean whose methods each carry a different mix of the verifier annotations, with bodies
 * that do nothing but report to Beacon. The tests read that report to tell whether the verifier
 * let a call through and, for bound claims, which value the body received.
 */
package space.crickets.jwtverifier;

import org.springframework.stereotype.Component;

import space.crickets.jwtverifier.annotations.Authorize;
import space.crickets.jwtverifier.annotations.BindClaim;
import space.crickets.jwtverifier.annotations.Jwt;
import space.crickets.jwtverifier.annotations.MatchClaim;

/** This doesn't house tests but supporting classes for our tests in
 *  {@link AuthorizeAndRelatedAnnotationsTests}.
 * */
@Component
public class GuineaPig {

	/**
	 * The constructor supplies this, and in the tests it is the Mockito mock of Beacon.
	 */
	private final Beacon beacon;

	public GuineaPig(Beacon beacon) {
		this.beacon = beacon;
	}

	@Authorize
	public void authorize(@Jwt String authorization) {
		beacon.signal();
	}

	@Authorize(scopes = {"scope1", "scope2"})
	public void authorizeWithScopes(@Jwt String authorization) {
		beacon.signal();
	}

	@Authorize(groups = {"group1", "group2"})
	public void authorizeWithGroups(@Jwt String authorization) {
		beacon.signal();
	}

	@Authorize(scopes = {"scope1", "scope2"}, groups = {"group1", "group2"})
	public void authorizeWithGroupsAndScopes(@Jwt String authorization) {
		beacon.signal();
	}

	@Authorize
	public void authorizeWithoutJwtAnnotation(String authorization) {
		beacon.signal();
	}

	@Authorize
	public void authorizeWithStrictMatchClaim(
		@MatchClaim("loc") String location,
		@Jwt String jwt) {
		beacon.signal();
	}

	@Authorize
	public void authorizeWithLenientMatchClaim(
		@MatchClaim(value = "loc", ensureClaimExists = false)
		String location,
		@Jwt
		String jwt){

		beacon.signal();
	}

	@Authorize
	public void authorizeWithBindClaim(
		@BindClaim("loc")
		String location,
		@Jwt String jwt) {

		// This passes on the bound value: the claim when the token has one, otherwise the caller's
		// argument.
		beacon.location(location);
	}

	public void authorizeAnnotationMissing(
		@BindClaim("loc")
		String location,
		@Jwt String jwt) {

		beacon.signal();
	}
}
