package space.crickets.jwtverifier;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import space.crickets.jwtverifier.config.JwtVerifierConfiguration;
import space.crickets.jwtverifier.models.JwksEndpoints;

/**
 * Uses the library end to end: calls every public method of {@link GuineaPig} with one token and
 * prints what each gave. Arguments: JWKS_URLS (comma-separated), TOKEN, LOCATION.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		JwksEndpoints jwksEndpoints = new JwksEndpoints();
		jwksEndpoints.setUrls(Arrays.asList(args[0].split(",")));
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.register(JwtVerifierConfiguration.class, GuineaPig.class);
		context.getBeanFactory().registerSingleton("jwksEndpoints", jwksEndpoints);
		context.getBeanFactory().registerSingleton("beacon", new Beacon() {
			@Override
			public void signal() {
				System.out.println("ran");
			}

			@Override
			public void location(String location) {
				System.out.println("ran with location " + location);
			}
		});
		context.refresh();

		GuineaPig guineaPig = context.getBean(GuineaPig.class);
		Method[] methods = GuineaPig.class.getMethods();
		Arrays.sort(methods, Comparator.comparing(Method::getName));
		for (Method method : methods) {
			if (method.getDeclaringClass() != GuineaPig.class) {
				continue;
			}
			System.out.print(method.getName() + ": ");
			// LOCATION is the first argument of the two-argument methods, the token the last.
			Object[] arguments = method.getParameterCount() == 2 ? new Object[] {args[2], args[1]} : new Object[] {args[1]};
			try {
				method.invoke(guineaPig, arguments);
			} catch (InvocationTargetException e) {
				System.out.println(e.getCause().getClass().getSimpleName() + " " + e.getCause().getMessage());
			}
		}
		context.close();
	}
}
