/*
 * Base Gradle plugin that holds the Micronaut settings shared by the convention plugins: the
 * Micronaut version and annotation processing defaults.
 */
package no.melvevia.micronaut;

import io.micronaut.gradle.AnnotationProcessing;
import io.micronaut.gradle.MicronautExtension;

import java.util.List;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public abstract class MicronautV4ConventionsPlugin implements Plugin<Project> {

    protected void applyCommonConventions(Project project) {
        MicronautExtension micronaut = project.getExtensions().getByType(MicronautExtension.class);
        // get() throws if the micronautVersion Gradle property is not set, so the build fails
        // early.
        micronaut.version(project.getProviders().gradleProperty("micronautVersion").get());
        micronaut.processing(processing -> {
            // Conventions only set defaults, so a build script can still override them.
            processing.getIncremental().convention(true);
            processing.getAnnotations().convention(List.of(
                    "conta.*",
                    "no.melvevia.*",
                    "tritt.*",
                    "no.tritt.*"
            ));
        });
    }

}
