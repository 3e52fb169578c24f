// Stand-in for the directory server that loads the listener: it configures the listener, hands it
// rotated files, polls its monitor entries and shuts it down. No other part of the server is here.
package stub;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.teltatec.ds.log.S3LogRotationListener;
import com.unboundid.directory.sdk.common.api.MonitorProvider;
import com.unboundid.directory.sdk.common.config.LogFileRotationListenerConfig;
import com.unboundid.directory.sdk.common.types.RegisteredMonitorProvider;
import com.unboundid.directory.sdk.common.types.ServerContext;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;

public class DirectoryServer
{
	/**
	 * Takes the configuration object's name, then runs of name=value items, each a full
	 * configuration, and paths of rotated files. Returns the exit code.
	 */
	public static int run(String... args) throws Exception {
		List<RegisteredMonitorProvider> monitors = new ArrayList<>();
		// Only registerMonitorProvider and deregisterMonitorProvider are answered; every other
		// ServerContext method throws UnsupportedOperationException, unlike the server's context,
		// which implements them.
		ServerContext context = proxy(ServerContext.class, (p, method, a) -> {
			switch (method.getName()) {
				case "registerMonitorProvider":
					RegisteredMonitorProvider registered = () -> (MonitorProvider) a[0];
					monitors.add(registered);
					return registered;
				case "deregisterMonitorProvider":
					monitors.remove(a[0]);
					return null;
				default:
					throw new UnsupportedOperationException(method.getName());
			}
		});
		// Only getServerContext and getConfigObjectName are answered; the other
		// LogFileRotationListenerConfig getters throw UnsupportedOperationException, where the
		// server returns the object's settings.
		LogFileRotationListenerConfig config = proxy(LogFileRotationListenerConfig.class, (p, method, a) -> {
			switch (method.getName()) {
				case "getServerContext": return context;
				case "getConfigObjectName": return args[0];
				default: throw new UnsupportedOperationException(method.getName());
			}
		});

		S3LogRotationListener listener = new S3LogRotationListener();
		List<String> items = Arrays.asList(args).subList(1, args.length);
		boolean initialized = false;
		for (int i = 0; i < items.size(); ) {
			if (!items.get(i).contains("=")) {
				listener.doPostRotationProcessing(new File(items.get(i++)));
				continue;
			}
			List<String> arguments = new ArrayList<>();
			for (; i < items.size() && items.get(i).contains("="); i++) {
				String[] nameValue = items.get(i).split("=", 2);
				arguments.add("--" + nameValue[0]);
				arguments.add(nameValue[1]);
			}
			try {
				ArgumentParser parser = new ArgumentParser(listener.getExtensionName(), "");
				listener.defineConfigArguments(parser);
				parser.parse(arguments.toArray(new String[0]));
				if (!initialized) {
					listener.initializeLogFileRotationListener(context, config, parser);
					initialized = true;
					continue;
				}
				List<String> messages = new ArrayList<>();
				ResultCode result = listener.applyConfiguration(config, parser, messages, messages);
				if (result != ResultCode.SUCCESS) {
					messages.forEach(System.out::println);
				}
			} catch (ArgumentException | LDAPException | RuntimeException e) {
				// The server refuses the configuration.
				System.out.println(e.getMessage());
				return 1;
			}
		}
		printMonitorEntries(monitors);
		listener.finalizeLogFileRotationListener();
		printMonitorEntries(monitors);
		return 0;
	}

	private static void printMonitorEntries(List<RegisteredMonitorProvider> monitors) {
		System.out.println("monitor entries: " + monitors.size());
		for (RegisteredMonitorProvider registered : monitors) {
			System.out.println(registered.getMonitorProvider().getMonitorInstanceName());
			for (Attribute attribute : registered.getMonitorProvider().getMonitorAttributes()) {
				System.out.println("  " + attribute.getName() + ": " + attribute.getValue());
			}
		}
	}

	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}
}
