package com.teltatec.ds.log;

import com.unboundid.directory.sdk.common.api.MonitorProvider;
import com.unboundid.ldap.sdk.Attribute;

import java.util.ArrayList;
import java.util.List;

/**
 * This {@link MonitorProvider} implementation exposes total logs rotated in DS
 */
public class S3LogRotationListenerMonitorProvider extends MonitorProvider {
	private final S3LogRotationListener parent;

	/**
	 * The constructor for the monitor provider.
	 *
	 * @param parent The parent log rotation listener configured in DS
	 */
	S3LogRotationListenerMonitorProvider(S3LogRotationListener parent) {
		this.parent = parent;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override()
	public String getExtensionName() {
		return "S3LogRotationListenerMonitorProvider";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override()
	public String[] getExtensionDescription() {
		return new String[] { "Monitor provider for the S3 Log Rotation Listener" };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override()
	public String getMonitorInstanceName() {
		String suffix = "-monitor";
		String name = "default-S3LogRotationListener";
		// Falls back to a fixed name while the parent or its config is unavailable. A config
		// object named "s3-logs" yields "s3-logs-monitor".
		if (parent != null && parent.config != null) {
			if (parent.config.getConfigObjectName() != null) {
				name = parent.config.getConfigObjectName();
			}
		}
		return name + suffix;
	}

	/**
	 * This method exposes the current rotated file count
	 */
	@Override()
	public List<Attribute> getMonitorAttributes() {
		List<Attribute> result = new ArrayList<>();

		// The count is read at poll time and is not reset when the listener is reconfigured.
		result.add(new Attribute("rotated-file-count", this.parent.rotatedFileCount.toString()));

		return result;
	}
}
