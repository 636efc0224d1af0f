/*
 * Sets up an embedded directory on a free port, then uses the location service to register a
 * server under a slash-separated path and a service under a path built element by element, bound
 * to that server. It lists the services of the demo enterprise, printing each with its server's
 * binding, and prints the client mnemonic of the active profile. The directory URL property is set
 * first, before the location service is obtained.
 */
import com.ixravio.management.Service;
import com.ixravio.management.configuration.ProfileManager;
import com.ixravio.management.service.ElementType;
import com.ixravio.management.service.Path;
import com.ixravio.management.service.location.LocationService;
import com.ixravio.management.service.location.LocationServiceFactory;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers a server and a service in the embedded test directory, finds them again, and reads a
 * value of the active profile.
 */
public class LocationExample {

    public static void main(String[] args) throws Exception {
        // Port 0 lets the operating system choose a free port; the socket is closed at the end of
        // the block so that the embedded directory can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("com.ixravio.management.LDAPURL.1", "ldaptest://localhost:" + free.getLocalPort());
        }
        LocationService locations = LocationServiceFactory.getLocationService();

        Path server = new Path("demo/node1/server1");
        locations.addServer(server, Collections.singletonMap("ServerURL", "service:jmx:rmi:///jndi/rmi://localhost:9999/jmxrmi"));
        System.out.println("Registered server " + locations.getServer(server).getBinding() + " at " + locations.createURL(server));

        Path service = new Path(ElementType.Enterprises);
        service.add("demo", ElementType.Enterprise);
        service.add(ElementType.Services);
        service.add("Reporting", ElementType.ServiceGroup);
        service.add("reporting-1", ElementType.JMXService);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(Service.PROPERTY_SERVICE_NAME, "Reporting");
        properties.put(Service.PROPERTY_SERVICE_UID, "reporting-1");
        // The binding equals the path string of the server registered above, so each listed
        // service reports that server's binding.
        properties.put(Service.PROPERTY_SERVER_BINDING, "demo/node1/server1");
        locations.addService(service, Service.TYPE_ENTERPRISE, properties);

        for (Service found : locations.listServices("demo", null, null)) {
            System.out.println("Service " + found.getServiceName() + " (" + found.getServiceUID() + ") runs on server "
                    + found.getServer().getBinding());
        }
        System.out.println("Client mnemonic of the active profile: " + ProfileManager.getActiveMnemonic());
        // The embedded directory keeps listening until the JVM exits.
        System.exit(0);
    }
}
