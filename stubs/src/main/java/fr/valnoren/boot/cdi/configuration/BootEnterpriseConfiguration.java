// Stand-in for the in-house framework's enterprise service configuration (fr.valnoren.boot).
package fr.valnoren.boot.cdi.configuration;

import java.net.URL;

import lombok.RequiredArgsConstructor;
import org.springframework.core.env.Environment;

/** Where the enterprise services are: {@code boot.enterprise.<classId>.serviceUrl}. */
@RequiredArgsConstructor
public class BootEnterpriseConfiguration {

    private final Environment environment;

    /** The service URL of the service type with this class id (e.g. {@code licenseManager}); missing throws. */
    public URL getServiceUrl(String classId) {
        return environment.getRequiredProperty("boot.enterprise." + classId + ".serviceUrl", URL.class);
    }
}
