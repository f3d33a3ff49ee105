/*
 * Exercises the three deploy goals end to end by building each mojo through reflection, running
 * execute, and then checking the effects in two places: objects read back from S3 through a shared
 * client, and the JSON lines in stubs/data/emr.log that record each EMR operation. The mojo helper
 * fills every field from a default table before applying the test's own pairs, so later pairs win,
 * and it installs a log that copies each info message into infos. startedCluster reads that list
 * to recover the latest cluster id, so it works only after a goal that logs a start message has
 * run in the same test. Bucket and file names are random per call, while the EMR log is shared and
 * is filtered by operation or cluster id.
 */
package no.zenrarix.plugins;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.elasticmapreduce.model.ActionOnFailure;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.util.IOUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Runs the goals as Maven would, against the stand-ins that stubs/start runs (see README.md).
 */
public class EMRGoalsTest {

    /**
     * Each line is parsed as one JSON object with an operation and a request field; a missing file
     * reads as no calls.
     */
    private static final Path EMR_LOG = Paths.get("stubs", "data", "emr.log");
    /**
     * Used here only to read back what the goals wrote, never to write.
     */
    private static final AmazonS3Client S3 = new AmazonS3Client(new BasicAWSCredentials("S3RVER", "S3RVER"))
            .withRegion(Regions.EU_WEST_1);

    /**
     * JUnit builds a fresh instance per test method, so this holds only the current test's
     * messages.
     */
    private final List<String> infos = new ArrayList<>();

    @Test
    public void createClusterStartsAClusterWithTheConfiguredSettings() throws Exception {
        String name = "cluster " + UUID.randomUUID();
        // Keys are field names in EMRAbstract; 3 overrides the default instanceCount of 1, while
        // ec2KeyName keeps its default "my-key", which is checked below.
        EMRCreateCluster mojo = mojo(new EMRCreateCluster(), "clusterName", name, "instanceCount", 3);

        mojo.execute();

        JsonNode request = lastCall("RunJobFlow").get("request");
        assertEquals(name, request.get("Name").asText());
        assertEquals(3, request.get("Instances").get("InstanceCount").asInt());
        assertEquals("my-key", request.get("Instances").get("Ec2KeyName").asText());
        assertTrue(startedCluster().startsWith("j-"));
    }

    @Test
    public void clusterDeployUploadsTheFileAndAddsEachStepToTheCluster() throws Exception {
        String clusterId = newCluster();
        String bucket = bucket();
        File file = jar();
        Step bare = new Step();
        bare.setMainClass("com.example.WordCount");
        bare.setApplicationArguments("in out");
        // The step carries a stale cluster id, yet the calls are filtered below by the clusterId
        // setting, so both steps must be sent to that cluster.
        bare.setClusterId("j-STALE");
        Step full = new Step().name("Report").script("/opt/spark/bin/spark-submit")
                .actionOnFailure(ActionOnFailure.TERMINATE_CLUSTER).stepClass("com.example.Report");

        mojo(new EMRDeploy(), "clusterId", clusterId, "s3Bucket", bucket, "filePath", file.getPath(),
                "steps", Arrays.asList(bare, full)).execute();

        assertArrayEquals(Files.readAllBytes(file.toPath()), IOUtils.toByteArray(S3.getObject(bucket, file.getName()).getObjectContent()));
        // Each AddJobFlowSteps call is taken to carry one step, so only the first is kept;
        // filtering by cluster id drops calls from other tests that share the log.
        List<JsonNode> steps = calls("AddJobFlowSteps").stream()
                .filter(call -> call.get("request").get("JobFlowId").asText().equals(clusterId))
                .map(call -> call.get("request").get("Steps").get(0))
                .collect(Collectors.toList());
        assertEquals(2, steps.size());
        String jarUri = "s3://" + bucket + "/" + file.getName();
        // The bare step shows the filled-in defaults: name "Spark step", CONTINUE on failure and
        // plain spark-submit; "in out" stays a single argument.
        assertStep(steps.get(0), "Spark step", "CONTINUE",
                "spark-submit", "--deploy-mode", "cluster", "--class", "com.example.WordCount", jarUri, "in out");
        // With no application arguments set, the last argument is sent as JSON null, which
        // assertStep turns into a Java null.
        assertStep(steps.get(1), "Report", "TERMINATE_CLUSTER",
                "/opt/spark/bin/spark-submit", "--deploy-mode", "cluster", "--class", "com.example.Report", jarUri, null);
    }

    @Test
    public void newClusterDeployUploadsStartsAClusterAndAddsTheStepsToIt() throws Exception {
        String bucket = bucket();
        File file = jar();
        Step step = new Step().stepClass("com.example.WordCount");
        // The stale id is ignored here as well; the steps must land on the cluster this goal
        // itself started, which is the last one logged.
        step.setClusterId("j-STALE");

        mojo(new EMRNewClusterDeploy(), "s3Bucket", bucket, "filePath", file.getPath(), "steps", Arrays.asList(step))
                .execute();

        assertArrayEquals(Files.readAllBytes(file.toPath()), IOUtils.toByteArray(S3.getObject(bucket, file.getName()).getObjectContent()));
        assertEquals(startedCluster(), lastCall("AddJobFlowSteps").get("request").get("JobFlowId").asText());
    }

    @Test
    public void missingSettingsFailBeforeAnyCall() throws Exception {
        String bucket = bucket();
        String path = jar().getPath();
        // Counts every recorded EMR call so the end of the test can show that none of the failing
        // runs reached EMR.
        int calls = calls(null).size();

        assertFails("clusterId is required when deploying to existing cluster",
                mojo(new EMRDeploy(), "s3Bucket", bucket, "filePath", path));
        // An empty bucket name is rejected just like an absent one.
        assertFails("s3 bucket is required",
                mojo(new EMRDeploy(), "clusterId", "j-1", "s3Bucket", "", "filePath", path));
        assertFails("filePath is required", mojo(new EMRDeploy(), "clusterId", "j-1", "s3Bucket", bucket));
        assertFails("filePath is required", mojo(new EMRNewClusterDeploy(), "s3Bucket", bucket));
        // An unknown region name fails while converting it to a region, before any request.
        assertFails("Cannot create enum from mars-1 value!", mojo(new EMRNewClusterDeploy(), "regionName", "mars-1", "s3Bucket", bucket, "filePath", path));

        // The bucket never appears, so no run got as far as uploading.
        assertFalse(S3.doesBucketExistV2(bucket));
        assertEquals(calls, calls(null).size());
    }

    @Test
    public void explicitKeysAreUsedOnlyWhenBothAreSet() throws Exception {
        // setProperty returns the previous values, which are kept so the finally block can put
        // them back or clear them.
        String accessKey = System.setProperty("aws.accessKeyId", "S3RVER");
        String secretKey = System.setProperty("aws.secretKey", "S3RVER");
        try {
            String path = jar().getPath();
            // accessKey changes while secretKey keeps its default, so both are set, the explicit
            // pair is used, and S3 rejects the unknown id.
            AmazonS3Exception refused = assertThrows(AmazonS3Exception.class, () -> mojo(new EMRNewClusterDeploy(),
                    "accessKey", "UNKNOWN", "s3Bucket", bucket(), "filePath", path).execute());
            assertEquals("InvalidAccessKeyId", refused.getErrorCode());

            String bucket = bucket();
            // With secretKey null the pair is incomplete, so the goal must take its keys from
            // elsewhere, such as the system properties set above, and the upload succeeds.
            mojo(new EMRNewClusterDeploy(), "accessKey", "UNKNOWN", "secretKey", null, "s3Bucket", bucket, "filePath", path)
                    .execute();
            assertTrue(S3.doesObjectExist(bucket, new File(path).getName()));
        } finally {
            restore("aws.accessKeyId", accessKey);
            restore("aws.secretKey", secretKey);
        }
    }

    /**
     * Compares the name, the failure action and the whole Args list in order; a null in args must
     * match a JSON null.
     */
    private static void assertStep(JsonNode step, String name, String actionOnFailure, String... args) {
        assertEquals(name, step.get("Name").asText());
        assertEquals(actionOnFailure, step.get("ActionOnFailure").asText());
        List<String> actual = new ArrayList<>();
        step.get("HadoopJarStep").get("Args").forEach(arg -> actual.add(arg.isNull() ? null : arg.asText()));
        assertEquals(Arrays.asList(args), actual);
    }

    /**
     * Only the start of the message is compared, so text appended after it still passes.
     */
    private static void assertFails(String message, EMRAbstract mojo) {
        IllegalArgumentException failure = assertThrows(IllegalArgumentException.class, mojo::execute);
        assertTrue(failure.getMessage(), failure.getMessage().startsWith(message));
    }

    /**
     * Sets the mojo's @Parameter fields as Maven would: the defaults a run without configuration
     * gets, stand-in keys, then the given name/value pairs.
     */
    private <T extends EMRAbstract> T mojo(T mojo, Object... settings) throws Exception {
        // Pairs are name then value; defaults go first and settings second, so a setting for the
        // same field overwrites its default.
        Object[] defaults = {"regionName", "eu-west-1", "accessKey", "S3RVER", "secretKey", "S3RVER",
                "s3Bucket", "elasticmapreduce-deploy", "applicationName", "Spark", "clusterName", "Spark Cluster",
                "ec2KeyName", "my-key", "instanceCount", 1, "keepJobFlowAliveWhenNoSteps", true,
                "masterInstanceType", "m3.xlarge", "slaveInstanceType", "m3.xlarge",
                "jobFlowRole", "EMR_EC2_DefaultRole", "serviceRole", "EMR_DefaultRole", "releaseLabel", "emr-5.0.0"};
        for (Object[] pairs : new Object[][]{defaults, settings}) {
            for (int i = 0; i < pairs.length; i += 2) {
                // Fields are looked up only on EMRAbstract, so another name throws
                // NoSuchFieldException, and an odd-length list runs past the end of the array.
                Field field = EMRAbstract.class.getDeclaredField((String) pairs[i]);
                field.setAccessible(true);
                field.set(mojo, pairs[i + 1]);
            }
        }
        // Wraps the console log so that each info line is also kept in infos for startedCluster to
        // parse.
        mojo.setLog(new SystemStreamLog() {
            @Override
            public void info(CharSequence content) {
                infos.add(content.toString());
                super.info(content);
            }
        });
        return mojo;
    }

    private String newCluster() throws Exception {
        mojo(new EMRCreateCluster()).execute();
        // The id comes from the start message that the create goal just logged.
        return startedCluster();
    }

    private String startedCluster() {
        // Matches a whole message such as "Cluster j-ABC starting ..."; the reduce keeps the last
        // match, so after two starts the second id wins, and with none an AssertionError is
        // thrown.
        Pattern started = Pattern.compile("Cluster (\\S+) starting \\.\\.\\.");
        return infos.stream().map(started::matcher).filter(Matcher::matches).map(m -> m.group(1))
                .reduce((first, last) -> last).orElseThrow(AssertionError::new);
    }

    private static List<JsonNode> calls(String operation) throws Exception {
        ObjectMapper json = new ObjectMapper();
        List<JsonNode> calls = new ArrayList<>();
        // Reads the whole log on each call; a null operation keeps every line.
        for (String line : Files.exists(EMR_LOG) ? Files.readAllLines(EMR_LOG) : new ArrayList<String>()) {
            JsonNode call = json.readTree(line);
            if (operation == null || operation.equals(call.get("operation").asText())) {
                calls.add(call);
            }
        }
        return calls;
    }

    private static JsonNode lastCall(String operation) throws Exception {
        List<JsonNode> calls = calls(operation);
        // Throws IndexOutOfBoundsException when no call of that operation was logged.
        return calls.get(calls.size() - 1);
    }

    private static String bucket() {
        // A random name means the bucket is new to each test, which
        // missingSettingsFailBeforeAnyCall relies on when it checks that the bucket does not
        // exist.
        return "test-" + UUID.randomUUID();
    }

    private static File jar() throws Exception {
        // Writes a file with a jar name but random text, giving each test a unique name and unique
        // content to compare after upload.
        Path dir = Files.createTempDirectory("emr");
        return Files.write(dir.resolve("job-" + UUID.randomUUID() + ".jar"),
                UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)).toFile();
    }

    private static void restore(String property, String value) {
        // Null means the property was unset before, so it is cleared, since setProperty rejects a
        // null value.
        if (value == null) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, value);
        }
    }
}
