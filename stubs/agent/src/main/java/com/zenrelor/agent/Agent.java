// Stand-in for the integration agent that hosts the extensions: it starts one extension's
// controller with one profile's properties and serves its endpoints, and does nothing more.
package com.zenrelor.agent;

import com.zenrelor.agent.extension.EndpointPropertySource;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;

/**
 * Usage: Agent CONTROLLER_CLASS PROFILE [key=value ...]. The pairs are the profile's properties;
 * server.port among them picks the HTTP port.
 */
@EnableAutoConfiguration
public class Agent {
    public static void main(String[] args) throws Exception {
        Map<String, Object> properties = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            int separator = args[i].indexOf('=');
            properties.put(args[i].substring(0, separator), args[i].substring(separator + 1));
        }
        start(Class.forName(args[0]), args[1], properties);
    }

    /** Serves the components of the controller's package, the controller among them. */
    public static ConfigurableApplicationContext start(Class<?> controller, String profileName, Map<String, Object> properties) {
        SpringApplication application = new SpringApplication(Agent.class);
        application.addInitializers(context -> {
            context.getEnvironment().getPropertySources().addFirst(new EndpointPropertySource(profileName, properties));
            new ClassPathBeanDefinitionScanner((BeanDefinitionRegistry) context).scan(controller.getPackageName());
        });
        return application.run();
    }
}
