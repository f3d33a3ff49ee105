/*
 * Maven goal create-cluster, usable without a project, that loads the shared configuration and
 * launches one EMR cluster without uploading anything or adding steps.
 */
package no.zenrarix.plugins;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "create-cluster", requiresProject = false)
public class EMRCreateCluster extends EMRAbstract {


    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {

        super.execute();

        createCluster.apply(emrConfig);

    }
}
