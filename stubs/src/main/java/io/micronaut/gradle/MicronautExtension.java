// Stand-in for Micronaut's MicronautExtension.
package io.micronaut.gradle;

import org.gradle.api.Action;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Nested;

public abstract class MicronautExtension {

    public abstract Property<String> getVersion();

    @Nested
    public abstract AnnotationProcessing getProcessing();

    public void version(String version) {
        getVersion().set(version);
    }

    public void processing(Action<? super AnnotationProcessing> action) {
        action.execute(getProcessing());
    }
}
