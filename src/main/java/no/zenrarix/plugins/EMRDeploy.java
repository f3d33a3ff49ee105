/*
 * Maven goal cluster-deploy that deploys the jar to an already running cluster: it validates the
 * config, uploads the jar to S3 and adds each configured step to the cluster named by clusterId.
 * Validation runs first in the chain, so a missing clusterId, bucket or filePath throws
 * IllegalArgumentException before any upload.
 */
package no.zenrarix.plugins;

import com.amazonaws.util.StringUtils;

import java.util.Optional;
import java.util.function.Function;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "cluster-deploy")
public class EMRDeploy extends EMRAbstract {

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        super.execute();

        validate
                .andThen(uploadJarToS3)
                .andThen(addStep)
                .apply(emrConfig);

    }

    /**
     * Each check treats null and empty strings alike and returns the config unchanged when all
     * pass.
     */
    private Function<EMRConfig, EMRConfig> validate = (emrConfig) -> {

        Optional.of(emrConfig).map(EMRConfig::getClusterId)
                .filter(clusterId -> !StringUtils.isNullOrEmpty(clusterId))
                .orElseThrow(() -> new IllegalArgumentException("clusterId is required when deploying to existing cluster"));

        Optional.of(emrConfig).map(EMRConfig::getBucket)
                .filter(bucket -> !StringUtils.isNullOrEmpty(bucket))
                .orElseThrow(() -> new IllegalArgumentException("s3 bucket is required"));

        Optional.of(emrConfig).map(EMRConfig::getFilePath)
                .filter(filePath -> !StringUtils.isNullOrEmpty(filePath))
                .orElseThrow(() -> new IllegalArgumentException("filePath is required"));


        return emrConfig;
    };
}
