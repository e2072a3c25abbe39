// Stand-in for Micronaut's BuildLayersTask.
package io.micronaut.gradle.docker.tasks;

import org.gradle.api.tasks.Sync;

public class BuildLayersTask extends Sync {
}
