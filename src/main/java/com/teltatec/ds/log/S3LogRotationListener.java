/*
 * Copies each rotated log file to an S3 bucket and counts successful uploads for a monitor
 * provider. defineConfigArguments declares the bucket, path, credential and region arguments and
 * the rules for combining them. applyConfiguration reads them, re-registers the monitor provider,
 * builds a credentials chain and swaps in a new S3 client. initializeLogFileRotationListener runs
 * applyConfiguration once before any rotation, and doPostRotationProcessing then uses the stored
 * client, bucket and path. rotatedFileCount and config are package-private so
 * S3LogRotationListenerMonitorProvider can read them for its attribute and instance name.
 */
package com.teltatec.ds.log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSCredentialsProviderChain;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.EC2ContainerCredentialsProviderWrapper;
import com.amazonaws.auth.EnvironmentVariableCredentialsProvider;
import com.amazonaws.auth.PropertiesFileCredentialsProvider;
import com.amazonaws.auth.SystemPropertiesCredentialsProvider;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.AssumeRoleResult;
import com.amazonaws.services.securitytoken.model.Credentials;
import com.teltatec.arno.args.FileArg;
import com.teltatec.arno.args.StringArg;
import com.unboundid.directory.sdk.common.api.LogFileRotationListener;
import com.unboundid.directory.sdk.common.config.LogFileRotationListenerConfig;
import com.unboundid.directory.sdk.common.types.RegisteredMonitorProvider;
import com.unboundid.directory.sdk.common.types.ServerContext;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.FileArgument;
import com.unboundid.util.args.StringArgument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import sun.misc.MessageUtils;

/**
 * This S3 log rotation listener copies rotated log files from DS to an S3 bucket.
 */
public class S3LogRotationListener extends LogFileRotationListener
{
	// Argument names.
	public static final String ARG_NAME_BUCKET = "bucket-name";
	public static final String ARG_NAME_PATH = "bucket-path";
	public static final String ARG_NAME_ACCESS_KEY = "access-key";
	public static final String ARG_NAME_SECRET_KEY = "secret-key";
	public static final String ARG_NAME_REGION = "region";
	public static final String ARG_NAME_SESSION = "session-token";
	public static final String ARG_NAME_PROPERTIES = "properties-file";
	public static final String ARG_NAME_ROLE_ARN = "role-arn";
	public static final String ARG_NAME_ROLE_NAME = "role-name";

	/**
	 * Null until the first applyConfiguration and replaced on each later one;
	 * doPostRotationProcessing calls it without a null check, so configuration must run first.
	 */
	AmazonS3 s3Client;
	private String bucket, path;
	/**
	 * Set to zero only by this initializer, so reconfiguration keeps the running total; the
	 * monitor provider publishes it as rotated-file-count.
	 */
	AtomicInteger rotatedFileCount = new AtomicInteger(0);
	/**
	 * Read by the monitor provider, whose instance name is this config object's name plus
	 * "-monitor".
	 */
	LogFileRotationListenerConfig config;
	private S3LogRotationListenerMonitorProvider monitorProvider;
	/**
	 * Non-null means a provider from an earlier configuration is still registered and must be
	 * removed before a new one is added.
	 */
	private RegisteredMonitorProvider registeredMonitorProvider;
	private ServerContext serverContext;

	/**
	 * {@inheritDoc}
	 */
	@Override()
	public String getExtensionName() {
		return "S3LogRotationListener";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override()
	public String[] getExtensionDescription()
	{
		return new String[] { "This extension copies logs to an S3 bucket upon rotation by the server according to the configuration log rotation policy" };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override()
	public void defineConfigArguments(ArgumentParser parser) throws ArgumentException
	{
		parser.addArgument(StringArg.getRequiredSingle(ARG_NAME_BUCKET, "The name of the S3 bucket to upload files upon log rotation"));
		parser.addArgument(StringArg.getOptionalSingle(ARG_NAME_PATH, "The path in the bucket where the file must be placed"));
		StringArgument accessArg = StringArg.getOptionalSingle(ARG_NAME_ACCESS_KEY, "The access key to authenticate to the bucket");
		parser.addArgument(accessArg);
		StringArgument secretArg = StringArg.getOptionalSingle(ARG_NAME_SECRET_KEY, "The secret key to authenticate to the bucket");
		parser.addArgument(secretArg);
		// A secret key requires an access key, but an access key alone passes the parser;
		// applyConfiguration then ignores it because both keys are needed.
		parser.addDependentArgumentSet(secretArg, accessArg);
		StringArgument sessionArg = StringArg.getOptionalSingle(ARG_NAME_SESSION, "The session token to authenticate to the bucket");
		parser.addArgument(sessionArg);
		parser.addDependentArgumentSet(sessionArg, accessArg);
		StringArgument roleArnArg = StringArg.getOptionalSingle(ARG_NAME_ROLE_ARN, "The ARN of the role to use to obtain short-lived credentials");
		parser.addArgument(roleArnArg);
		parser.addDependentArgumentSet(roleArnArg, accessArg);
		// A session token and a role ARN cannot be given together, so static session credentials
		// are never combined with an assume-role exchange.
		parser.addExclusiveArgumentSet(sessionArg, roleArnArg);
		StringArgument roleNameArg = StringArg.getOptionalSingle(ARG_NAME_ROLE_NAME, "The name of the role to use to obtain short-lived credentials");
		parser.addArgument(roleNameArg);
		// A role name is only accepted alongside a role ARN, where it becomes the STS session
		// name.
		parser.addDependentArgumentSet(roleNameArg, roleArnArg);
		FileArgument propertiesArg = FileArg.getOptionalSingleFileThatExists(ARG_NAME_PROPERTIES, "The properties file to use to authenticate to the bucket");
		parser.addArgument(propertiesArg);
		// The properties file replaces explicit keys and cannot be combined with an access key.
		parser.addExclusiveArgumentSet(propertiesArg, accessArg);
		parser.addArgument(StringArg.getOptionalSingle(ARG_NAME_REGION, "The region the target S3 bucket is in"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override()
	public ResultCode applyConfiguration(LogFileRotationListenerConfig config, ArgumentParser parser, List<String> adminActionsRequired, List<String> messages) {
		this.config = config;
		serverContext = config.getServerContext();
		monitorProvider = new S3LogRotationListenerMonitorProvider(this);

		if (registeredMonitorProvider != null) {
			// then we're being reconfigured and already have a monitor provider registered
			serverContext.deregisterMonitorProvider(registeredMonitorProvider);
		}

		// A new provider instance is registered on every configuration, pointing back to this
		// listener.
		registeredMonitorProvider = serverContext.registerMonitorProvider(monitorProvider, config);
		bucket = parser.getStringArgument(ARG_NAME_BUCKET).getValue();
		String pathValue = parser.getStringArgument(ARG_NAME_PATH).getValue();
		if (pathValue != null) {
			// File normalizes the separators, so on a system using "/" the value "logs//ds/"
			// becomes "logs/ds" and then "logs/ds/". An empty value, or "/" (which stays "/"),
			// gives "" and puts objects at the top of the bucket.
			String pathString = new File(pathValue).getPath();
			if (!pathString.isEmpty() && !pathString.endsWith("/")) {
				path = pathString.concat("/");
			} else {
				path = "";
			}
		} else {
			path = "";
		}
		String accessKey = parser.getStringArgument(ARG_NAME_ACCESS_KEY).getValue();
		String secretKey = parser.getStringArgument(ARG_NAME_SECRET_KEY).getValue();
		String sessionToken = parser.getStringArgument(ARG_NAME_SESSION).getValue();
		String roleARN = parser.getStringArgument(ARG_NAME_ROLE_ARN).getValue();
		String roleName = parser.getStringArgument(ARG_NAME_ROLE_NAME).getValue();
		File awsProperties = parser.getFileArgument(ARG_NAME_PROPERTIES).getValue();
		String region = parser.getStringArgument(ARG_NAME_REGION).getValue();
		// With no region argument, both the STS and S3 clients use the SDK default region.
		Regions s3Region = region == null ? Regions.DEFAULT_REGION : Regions.fromName(region);

		List<AWSCredentialsProvider> credentialsProviders = new ArrayList<>();
		// Explicit keys go first in the chain, so they take precedence over every fallback source
		// added below.
		if (accessKey != null && secretKey != null) {
			AWSCredentials s3Credentials = null;
			// A non-empty session token makes the keys temporary session credentials. An empty
			// token is treated as absent and falls through to plain keys.
			if (sessionToken != null && !sessionToken.isEmpty()) {
				s3Credentials = new BasicSessionCredentials(accessKey, secretKey, sessionToken);
			} else {
				s3Credentials = new BasicAWSCredentials(accessKey, secretKey);
				if (roleARN != null && !roleARN.isEmpty()) {
					// Exchange the static keys for short-lived credentials of the given role.
					AWSSecurityTokenService stsClient = AWSSecurityTokenServiceClientBuilder.standard()
						.withCredentials(new AWSStaticCredentialsProvider(s3Credentials))
						.withRegion(s3Region)
						.build();
	
					// STS requires a session name: without a role name, the extension name is used.
					AssumeRoleRequest roleRequest = new AssumeRoleRequest()
						.withRoleArn(roleARN)
						.withRoleSessionName(roleName != null ? roleName : getExtensionName());
					// The role is assumed synchronously during configuration. A failure here
					// propagates out of applyConfiguration before the S3 client is replaced.
					AssumeRoleResult roleResponse = stsClient.assumeRole(roleRequest);
					// The STS client is needed only for this single call, so it is shut down
					// straight away.
					stsClient.shutdown();
					Credentials sessionCredentials = roleResponse.getCredentials();
			
					// Create a BasicSessionCredentials object that contains the credentials you just created and use them to access a resource.
					s3Credentials = new BasicSessionCredentials(
						sessionCredentials.getAccessKeyId(), sessionCredentials.getSecretAccessKey(),
						sessionCredentials.getSessionToken());
				}
			}
			if (s3Credentials != null ) {
				credentialsProviders.add(new AWSStaticCredentialsProvider(s3Credentials));
			}
		}

		if (awsProperties != null) {
			// The properties file ranks after explicit keys but before the environment, system
			// properties, profile and container sources.
			credentialsProviders.add(new PropertiesFileCredentialsProvider(awsProperties.getPath()));
		}
		// Fall back to the SDK's standard credential sources.
		credentialsProviders.add(new EnvironmentVariableCredentialsProvider());
		credentialsProviders.add(new SystemPropertiesCredentialsProvider());
		credentialsProviders.add(new ProfileCredentialsProvider());
		credentialsProviders.add(new EC2ContainerCredentialsProviderWrapper());
		// The chain asks each provider in list order and uses the first one that returns
		// credentials.
		AWSCredentialsProviderChain cpChain = new AWSCredentialsProviderChain(credentialsProviders);

		// A new client replaces the previous one, which is shut down, on every configuration, so
		// uploads after reconfiguration use the new bucket, region and credentials.
		AmazonS3 previousClient = s3Client;
		s3Client = AmazonS3ClientBuilder.standard()
			.withRegion(s3Region)
			.withCredentials(cpChain)
			.build();
		// The old client is shut down only after the new one is built, so a failed build leaves
		// the previous client in place.
		if (previousClient != null) {
			previousClient.shutdown();
		}
		
		return ResultCode.SUCCESS;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override()
	public void initializeLogFileRotationListener(ServerContext serverContext, LogFileRotationListenerConfig config, ArgumentParser parser) throws LDAPException {
		// The base class initializes first, then the same applyConfiguration used for
		// reconfiguration performs the first setup.
		super.initializeLogFileRotationListener(serverContext, config, parser);

		// Perform the first round of configuration and initialization.
		List<String> adminActionMessages = new ArrayList<>(3);
		List<String> messages = new ArrayList<>(3);
		ResultCode resultCode = applyConfiguration(config, parser, adminActionMessages, messages);
		// Messages are printed only for a non-success result and are otherwise discarded.
		if (!ResultCode.SUCCESS.equals(resultCode)) {
			adminActionMessages.forEach(s -> MessageUtils.out(s));
			messages.forEach(s -> MessageUtils.out(s));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finalizeLogFileRotationListener() {
		// Removes this listener's monitor entry and shuts its S3 client down when the listener shuts down.
		if (registeredMonitorProvider != null) {
			// serverContext was stored by applyConfiguration, which always runs before
			// registeredMonitorProvider becomes non-null.
			serverContext.deregisterMonitorProvider(registeredMonitorProvider);
		}
		if (s3Client != null) {
			s3Client.shutdown();
		}
	}

	/**
	 * Uploads a rotated file to the configured bucket and path.
	 *
	 * @param  file  The file that has been rotated.
	 *
	 * @throws LDAPException  If an unexpected problem occurs while performing the listener
	 *                        action.
	 */
	@Override
	public void doPostRotationProcessing(final File file)
		throws LDAPException
	{
		try {
			// The object key is the configured path followed by the file's name, so path
			// "logs/ds/" and file "access.1" give "logs/ds/access.1". The count rises only after
			// putObject returns normally.
			s3Client.putObject(bucket, path + file.getName(), file);
			rotatedFileCount.incrementAndGet();
		} catch (AmazonServiceException ase) {
			// AmazonServiceException extends SdkClientException, so it has to be caught first.
			// Both are printed and swallowed, so an upload failure never becomes an LDAPException.
			MessageUtils.out(ase.getMessage());
		} catch (SdkClientException sce) {
			MessageUtils.out(sce.getMessage());
		}
	}
}
