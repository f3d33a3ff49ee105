/*
 * Mutable holder for one deployment's settings. EMRAbstract.initConfig fills it through fluent
 * setters that return this, and it is then passed along each function in a goal's chain. Most
 * fields are plain values read back by getters. getS3Uri and getFile derive the upload destination
 * and source from bucket, fileName and filePath. The steps list is shared with the mojo, and
 * createCluster mutates its Step objects.
 */
package no.zenrarix.plugins;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class EMRConfig {

    /**
     * Used both as the S3 object key and as the last part of getS3Uri().
     */
    private String fileName;
    /**
     * Local path of the jar to upload; getFile() wraps it.
     */
    private String filePath;
    private String bucket;

    private String sparkClusterName;

    private String ec2KeyName;

    private Integer instanceCount;

    private String masterInstanceType;

    private String slaveInstanceType;

    private String applicationName;

    private String jobFlowRole;

    private String serviceRole;

    private String logUri;

    private String releaseLabel;

    /**
     * Target cluster for deploying to an existing cluster; each Step also holds this value, set by
     * initConfig.
     */
    private String clusterId;

    /**
     * Primitive, so false unless set; initConfig always sets it from the parameter, which defaults
     * to true.
     */
    private boolean keepJobFlowAliveWhenNoSteps;

    /**
     * Holds the same Step objects the mojo configured, not copies; createCluster rewrites their
     * cluster ID through this list.
     */
    private List<Step> steps;

    public EMRConfig clusterId(String clusterId) {
        this.clusterId = clusterId;
        return this;
    }

    public String getClusterId() {
        return clusterId;
    }

    public String getReleaseLabel() {
        return releaseLabel;
    }

    public String getLogUri() {
        return logUri;
    }

    public EMRConfig bucket(String bucket) {
        this.bucket = bucket;
        return this;
    }

    /**
     * A new File is created on each call; filePath must be non-null, since the File constructor
     * rejects null with a NullPointerException.
     */
    public File getFile() {
        return new File(filePath);
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getBucket() {
        return bucket;
    }

    public String getS3Uri() {
        return "s3://" + bucket + "/" + fileName;
    }

    public String getSparkClusterName() {
        return sparkClusterName;
    }

    public String getEc2KeyName() {
        return ec2KeyName;
    }

    public Integer getInstanceCount() {
        return instanceCount;
    }

    public String getMasterInstanceType() {
        return masterInstanceType;
    }

    public String getSlaveInstanceType() {
        return slaveInstanceType;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public boolean isKeepJobFlowAliveWhenNoSteps() {
        return keepJobFlowAliveWhenNoSteps;
    }

    public String getJobFlowRole() {
        return jobFlowRole;
    }

    public String getServiceRole() {
        return serviceRole;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public EMRConfig applicationName(String applicationName) {
        this.applicationName = applicationName;
        return this;
    }

    public EMRConfig ec2KeyName(String ec2KeyName) {
        this.ec2KeyName = ec2KeyName;
        return this;
    }

    public EMRConfig instanceCount(Integer instanceCount) {
        this.instanceCount = instanceCount;
        return this;
    }

    public EMRConfig jobFlowRole(String jobFlowRole) {
        this.jobFlowRole = jobFlowRole;
        return this;
    }

    public EMRConfig logUri(String logUri) {
        this.logUri = logUri;
        return this;
    }

    public EMRConfig masterInstanceType(String masterInstanceType) {
        this.masterInstanceType = masterInstanceType;
        return this;
    }

    /**
     * Sets fileName, the same field that fileName(String) sets.
     */
    public EMRConfig name(String name) {
        this.fileName = name;
        return this;
    }

    /**
     * Sets filePath, the same field that filePath(String) sets.
     */
    public EMRConfig path(String path) {
        this.filePath = path;
        return this;
    }

    public EMRConfig releaseLabel(String releaseLabel) {
        this.releaseLabel = releaseLabel;
        return this;
    }

    public EMRConfig serviceRole(String serviceRole) {
        this.serviceRole = serviceRole;
        return this;
    }

    public EMRConfig slaveInstanceType(String slaveInstanceType) {
        this.slaveInstanceType = slaveInstanceType;
        return this;
    }

    public EMRConfig sparkClusterName(String sparkClusterName) {
        this.sparkClusterName = sparkClusterName;
        return this;
    }

    public EMRConfig fileName(String name) {
        this.fileName = name;
        return this;
    }

    public EMRConfig filePath(String path) {
        this.filePath = path;
        return this;
    }

    public EMRConfig keepJobFlowAliveWhenNoSteps(boolean keepJobFlowAliveWhenNoSteps) {
        this.keepJobFlowAliveWhenNoSteps = keepJobFlowAliveWhenNoSteps;
        return this;
    }

    public EMRConfig steps(List<Step> steps) {
        this.steps = steps;
        return this;
    }

    /**
     * Steps are rendered through Step.toString, and every field appears in the output.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("clusterId", clusterId)
                .append("fileName", fileName)
                .append("filePath", filePath)
                .append("bucket", bucket)
                .append("sparkClusterName", sparkClusterName)
                .append("ec2KeyName", ec2KeyName)
                .append("instanceCount", instanceCount)
                .append("masterInstanceType", masterInstanceType)
                .append("slaveInstanceType", slaveInstanceType)
                .append("applicationName", applicationName)
                .append("keepJobFlowAliveWhenNoSteps", keepJobFlowAliveWhenNoSteps)
                .append("jobFlowRole", jobFlowRole)
                .append("serviceRole", serviceRole)
                .append("steps", steps)
                .append("logUri", logUri)
                .append("releaseLabel", releaseLabel)
                .toString();
    }
}
