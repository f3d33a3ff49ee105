/*
 * Maven goal new-cluster-deploy that validates the config, uploads the jar, launches a new cluster
 * and then adds the steps to it. createCluster must run before addStep because it sets each step's
 * cluster ID to the new cluster.
 */
package no.zenrarix.plugins;

import com.amazonaws.util.StringUtils;

import java.util.Optional;
import java.util.function.Function;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "new-cluster-deploy")
public class EMRNewClusterDeploy extends EMRAbstract {

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        super.execute();

        validate
                .andThen(uploadJarToS3)
                .andThen(createCluster)
                .andThen(addStep)
                .apply(emrConfig);

    }

    /**
     * No clusterId is required here, because createCluster supplies the target ID for the steps.
     */
    private Function<EMRConfig, EMRConfig> validate = (emrConfig) -> {

        Optional.of(emrConfig).map(EMRConfig::getBucket)
                .filter(bucket -> !StringUtils.isNullOrEmpty(bucket))
                .orElseThrow(() -> new IllegalArgumentException("s3 bucket is required"));

        Optional.of(emrConfig).map(EMRConfig::getFilePath)
                .filter(filePath -> !StringUtils.isNullOrEmpty(filePath))
                .orElseThrow(() -> new IllegalArgumentException("filePath is required"));


        return emrConfig;
    };
}
