// Stand-in for Micronaut's MicronautMinimalApplicationPlugin.
package io.micronaut.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class MicronautMinimalApplicationPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        project.getPluginManager().apply("java");
        // Applies only the java plugin and the extension, whereas Micronaut's plugin also applies
        // the application plugin.
        project.getExtensions().create("micronaut", MicronautExtension.class);
    }
}
