// Stand-in for the agent's property source: it holds one endpoint profile's properties.
package com.zenrelor.agent.extension;

import java.util.Map;

import org.springframework.core.env.MapPropertySource;

/**
 * Named after its profile followed by a 14-character suffix, which extensions strip to read the
 * profile name.
 */
public class EndpointPropertySource extends MapPropertySource {
    public EndpointPropertySource(String profileName, Map<String, Object> properties) {
        super(profileName + "_endpointProps", properties);
    }
}
