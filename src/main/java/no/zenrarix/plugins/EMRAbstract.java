/*
 * Shared base for Maven goals that deploy a Spark job to Amazon EMR. execute() resolves AWS
 * credentials, builds EMR and S3 clients for the configured region, defaults the step list to
 * empty and copies all parameters into an EMRConfig. Subclasses call super.execute() first and
 * then chain the function fields uploadJarToS3, createCluster and addStep over emrConfig. Each of
 * these returns the same config, so they compose with andThen. They read the emr and s3 clients,
 * which exist only after execute() has run, and they pass the target cluster ID to addStep through
 * each Step object.
 */
package no.zenrarix.plugins;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClient;
import com.amazonaws.services.elasticmapreduce.model.ActionOnFailure;
import com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsRequest;
import com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsResult;
import com.amazonaws.services.elasticmapreduce.model.Application;
import com.amazonaws.services.elasticmapreduce.model.HadoopJarStepConfig;
import com.amazonaws.services.elasticmapreduce.model.JobFlowInstancesConfig;
import com.amazonaws.services.elasticmapreduce.model.RunJobFlowRequest;
import com.amazonaws.services.elasticmapreduce.model.RunJobFlowResult;
import com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Parameter;

abstract class EMRAbstract extends AbstractMojo {

    /**
     * Must be a name Regions.fromName accepts, such as the default eu-west-1; the EMR and S3
     * clients both use it.
     */
    @Parameter(property = "region", alias = "region", defaultValue = "eu-west-1")
    private String regionName;

    @Parameter(property = "accessKey", defaultValue = "${accessKey}")
    private String accessKey;

    @Parameter(property = "secretKey", defaultValue = "${secretKey}")
    private String secretKey;

    @Parameter(property = "filePath", defaultValue = "${filePath}")
    private String filePath;

    /**
     * Created during upload if no bucket with this name is listed; the jar is stored at its root.
     */
    @Parameter(property = "s3Bucket", defaultValue = "elasticmapreduce-deploy")
    private String s3Bucket;

    @Parameter(property = "applicationName", defaultValue = "Spark")
    private String applicationName;

    @Parameter(property = "clusterName", defaultValue = "Spark Cluster")
    private String clusterName;

    @Parameter(property = "ec2KeyName", required = true)
    private String ec2KeyName;

    @Parameter(property = "instanceCount", defaultValue = "1")
    private Integer instanceCount;

    @Parameter(property = "keepJobFlowAliveWhenNoSteps", defaultValue = "true")
    private boolean keepJobFlowAliveWhenNoSteps;

    @Parameter(property = "masterInstanceType", defaultValue = "m3.xlarge")
    private String masterInstanceType;

    @Parameter(property = "slaveInstanceType", defaultValue = "m3.xlarge")
    private String slaveInstanceType;

    @Parameter(property = "jobFlowRole", defaultValue = "EMR_EC2_DefaultRole")
    private String jobFlowRole;

    @Parameter(property = "serviceRole", defaultValue = "EMR_DefaultRole")
    private String serviceRole;

    /**
     * Each entry becomes one EMR step; initConfig fills in a missing name, script and action on
     * failure.
     */
    @Parameter(property = "steps")
    private List<Step> steps;

    /**
     * Target of every step when deploying to an existing cluster; initConfig copies it into each
     * step, and createCluster later replaces it with the new cluster's ID.
     */
    @Parameter(property = "clusterId")
    private String clusterId;

    @Parameter(property = "logUri")
    private String logUri;

    @Parameter(property = "releaseLabel", defaultValue = "emr-5.0.0")
    private String releaseLabel;

    /**
     * Set by initAWSClient during execute(); the function fields below use both clients, so they
     * may only run after execute().
     */
    private AmazonElasticMapReduceClient emr;
    private AmazonS3Client s3;
    /**
     * Built at the end of execute() and read by subclasses as the input to their function chain.
     */
    EMRConfig emrConfig;

    public void execute() throws MojoExecutionException, MojoFailureException {

        // Credentials are resolved first because initAWSClient needs them to construct both
        // clients.
        initAWSClient.accept(
                initAWSCredentials.apply(accessKey, secretKey)
        );

        // Replaces a missing steps parameter with an empty list, so initConfig can stream it and
        // addStep then adds nothing.
        steps = Optional.ofNullable(steps).orElse(Collections.emptyList());

        emrConfig = initConfig.apply(this);
    }

    // Explicit keys take precedence; otherwise fall back to the default provider chain
    private BiFunction<String, String, AWSCredentials> initAWSCredentials = (accessKey, secretKey) -> {
        final DefaultAWSCredentialsProviderChain defaultChain = new DefaultAWSCredentialsProviderChain();
        // Both keys must be set; if only one is given, the default chain is used instead.
        if (accessKey != null && secretKey != null) {
            return new BasicAWSCredentials(accessKey, secretKey);
        } else if (defaultChain.getCredentials() != null) {
            return defaultChain.getCredentials();
        } else {
            throw new IllegalArgumentException("Unable to initilize credentials.");
        }
    };

    /**
     * Builds both clients from the same credentials and region and stores them in the emr and s3
     * fields; Optional.of requires the credentials to be non-null.
     */
    private Consumer<AWSCredentials> initAWSClient = (credentials) -> {
        Regions region = Regions.fromName(regionName);
        emr = Optional.of(credentials).<AmazonElasticMapReduceClient>map(awsCredentials -> new AmazonElasticMapReduceClient(awsCredentials).withRegion(region))
                .orElse(new AmazonElasticMapReduceClient().withRegion(region));

        s3 = Optional.of(credentials).<AmazonS3Client>map(awsCredentials -> new AmazonS3Client(credentials).withRegion(region))
                .orElse(new AmazonS3Client().withRegion(region));
    };

    /**
     * Copies every parameter into a new EMRConfig and fills in step defaults; steps must already
     * be non-null, which execute() ensures by running this after the empty-list default.
     */
    private Function<EMRAbstract, EMRConfig> initConfig = (emrAbstract) -> {
        // File name is the last segment of the configured path
        String fileName = Optional.ofNullable(filePath).map(filePath -> Stream.of(filePath.split(Pattern.quote(File.separator)))
                .reduce((first, last) -> last).orElse("")).orElse("");

        // Steps are modified in place, not copied: each gets defaults for name, script
        // (spark-submit) and action on failure (CONTINUE), and its cluster ID is overwritten with
        // the clusterId parameter, even when that is null.
        return new EMRConfig().fileName(fileName)
                .filePath(emrAbstract.filePath)
                .applicationName(emrAbstract.applicationName)
                .ec2KeyName(emrAbstract.ec2KeyName)
                .instanceCount(emrAbstract.instanceCount)
                .masterInstanceType(emrAbstract.masterInstanceType)
                .slaveInstanceType(emrAbstract.slaveInstanceType)
                .sparkClusterName(emrAbstract.clusterName)
                .keepJobFlowAliveWhenNoSteps(emrAbstract.keepJobFlowAliveWhenNoSteps)
                .jobFlowRole(emrAbstract.jobFlowRole)
                .serviceRole(emrAbstract.serviceRole)
                .bucket(s3Bucket)
                .logUri(emrAbstract.logUri)
                .releaseLabel(emrAbstract.releaseLabel)
                .clusterId(emrAbstract.clusterId)
                .steps(steps.stream()
                        .map(step ->
                                step
                                        .name(Optional.ofNullable(step.getName()).orElse("Spark step"))
                                        .script(Optional.ofNullable(step.getScript()).orElse("spark-submit"))
                                        .actionOnFailure(Optional.ofNullable(step.getActionOnFailure()).orElse(ActionOnFailure.CONTINUE))
                                        .jobFlowId(emrAbstract.clusterId)
                        ).collect(Collectors.toList())
                );

    };

    Function<EMRConfig, EMRConfig> uploadJarToS3 = (config) -> {

        // Scans every bucket the credentials can list and compares names exactly; getBucket() must
        // be non-null here, which the subclasses' validate checks.
        final boolean bucketDoesNotExist = s3.listBuckets()
                .stream()
                .noneMatch(existing -> config.getBucket().equals(existing.getName()));

        if (bucketDoesNotExist) {
            s3.createBucket(config.getBucket());
            getLog().info("Created s3://" + config.getBucket() + " bucket");
        }

        getLog().info("Uploading " + config.getS3Uri() + " ...");

        s3.putObject(new PutObjectRequest(
                config.getBucket(),
                config.getFileName(),
                config.getFile())
        );

        getLog().info("Uploaded " + config.getS3Uri());

        return config;
    };

    /**
     * Launches a new cluster from the config, then points every step at the returned job flow ID,
     * so a following addStep submits to this cluster rather than to the clusterId parameter.
     */
    Function<EMRConfig, EMRConfig> createCluster = (config) -> {
        final RunJobFlowRequest request = new RunJobFlowRequest()
                .withName(config.getSparkClusterName())
                .withApplications(new Application().withName(config.getApplicationName()))
                .withReleaseLabel(config.getReleaseLabel())
                .withServiceRole(config.getServiceRole())
                .withJobFlowRole(config.getJobFlowRole())
                .withInstances(new JobFlowInstancesConfig()
                        .withEc2KeyName(config.getEc2KeyName())
                        .withInstanceCount(config.getInstanceCount())
                        .withKeepJobFlowAliveWhenNoSteps(config.isKeepJobFlowAliveWhenNoSteps())
                        .withMasterInstanceType(config.getMasterInstanceType())
                        .withSlaveInstanceType(config.getSlaveInstanceType())
                ).withLogUri(config.getLogUri());

        final RunJobFlowResult result = emr.runJobFlow(request);

        getLog().info("Cluster " + result.getJobFlowId() + " starting ...");

        config.getSteps().forEach(step -> step.jobFlowId(result.getJobFlowId()));
        return config;
    };

    /**
     * Submits each step separately with one AddJobFlowSteps request and logs the step IDs
     * returned; with an empty step list nothing is sent and the config passes through.
     */
    Function<EMRConfig, EMRConfig> addStep = config -> {
        config.getSteps().forEach(step -> {

            final LinkedList<String> exec = Stream.of(
                    step.getScript(), "--deploy-mode", "cluster", "--class", step.getMainClass(), config.getS3Uri(), step.getApplicationArguments()
            ).collect(Collectors.toCollection(LinkedList::new));

            // command-runner.jar on the cluster node runs the argument list as a command.
            final HadoopJarStepConfig sparkStepConfig = new HadoopJarStepConfig()
                    .withJar("/var/lib/aws/emr/step-runner/hadoop-jars/command-runner.jar")
                    .withArgs(exec);

            final StepConfig sparkStep = new StepConfig()
                    .withName(step.getName())
                    .withActionOnFailure(step.getActionOnFailure())
                    .withHadoopJarStep(sparkStepConfig);

            // Targets the cluster ID stored on the step, set by initConfig from the clusterId
            // parameter or by createCluster for a new cluster.
            final AddJobFlowStepsRequest req = new AddJobFlowStepsRequest()
                    .withJobFlowId(step.getClusterId())
                    .withSteps(sparkStep);

            AddJobFlowStepsResult result = emr.addJobFlowSteps(req);

            getLog().info("Added step " + result.getStepIds().stream().collect(Collectors.joining(", ")));
        });
        return config;
    };
}
