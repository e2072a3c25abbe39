// Stand-in for Micronaut's AnnotationProcessing.
package io.micronaut.gradle;

import org.gradle.api.provider.Property;
import org.gradle.api.provider.SetProperty;

public interface AnnotationProcessing {

    Property<Boolean> getIncremental();

    SetProperty<String> getAnnotations();
}
