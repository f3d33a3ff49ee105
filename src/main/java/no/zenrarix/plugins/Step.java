/*
 * One configured EMR step: the spark-submit script, main class, application arguments, failure
 * action and target cluster. Plain setters sit alongside fluent ones that return this. initConfig
 * uses the fluent ones to fill defaults, and addStep reads the getters to build the command and
 * the request.
 */
package no.zenrarix.plugins;

import com.amazonaws.services.elasticmapreduce.model.ActionOnFailure;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Step {

    private String name;

    private String script;

    private String mainClass;

    private ActionOnFailure actionOnFailure;

    /**
     * Cluster the step is submitted to; written by setClusterId and jobFlowId.
     */
    private String clusterId;

    /**
     * Passed to spark-submit as one argument after the jar URI.
     */
    private String applicationArguments;

    public String getScript() {
        return script;
    }

    public String getMainClass() {
        return mainClass;
    }

    public ActionOnFailure getActionOnFailure() {
        return actionOnFailure;
    }

    public String getClusterId() {
        return clusterId;
    }

    public Step name(String name) {
        this.name = name;
        return this;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

    public void setActionOnFailure(ActionOnFailure actionOnFailure) {
        this.actionOnFailure = actionOnFailure;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public void setApplicationArguments(String applicationArguments) {
        this.applicationArguments = applicationArguments;
    }

    public Step actionOnFailure(ActionOnFailure actionOnFailure) {
        this.actionOnFailure = actionOnFailure;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApplicationArguments() {
        return applicationArguments;
    }

    /**
     * Writes clusterId; createCluster calls it with the new cluster's ID, replacing the value
     * initConfig set.
     */
    public Step jobFlowId(String jobFlowId) {
        this.clusterId = jobFlowId;
        return this;
    }

    public Step script(String script) {
        this.script = script;
        return this;
    }

    /**
     * Sets mainClass, the value passed after --class.
     */
    public Step stepClass(String stepClass) {
        this.mainClass = stepClass;
        return this;
    }

    public Step applicationArguments(String applicationArguments) {
        this.applicationArguments = applicationArguments;
        return this;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("name", name)
                .append("script", script)
                .append("mainClass", mainClass)
                .append("actionOnFailure", actionOnFailure)
                .append("clusterId", clusterId)
                .append("applicationArguments", applicationArguments)
                .toString();
    }
}
