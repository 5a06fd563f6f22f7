package space.crickets.jwtverifier;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/** A mock to validate the interceptors are actually working
* */
@Profile("test")
@Component
public class Beacon {
	/**
	 * Empty on purpose: tests mock this class and only count calls.
	 */
	public void signal() {}
	public void location(String location) {}
}
