// Stand-in for Micronaut's MicronautDockerPlugin.
package io.micronaut.gradle.docker;

import io.micronaut.gradle.docker.tasks.BuildLayersTask;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.jvm.tasks.Jar;

public class MicronautDockerPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        var build = project.getLayout().getBuildDirectory();
        var runtime = project.getConfigurations().getByName("runtimeClasspath");
        var jar = project.getTasks().named("jar", Jar.class, task -> task.doFirst(t ->
                task.getManifest().getAttributes().put("Class-Path", String.join(" ", runtime.getFiles().stream()
                        .map(file -> "libs/" + file.getName()).toList()))));
        project.getTasks().register("buildLayers", BuildLayersTask.class, task -> {
            task.into(build.dir("docker/main/layers"));
            task.into("libs", spec -> spec.from(runtime));
            task.into("app", spec -> spec.from(jar).rename(name -> "application.jar"));
        });
        project.getTasks().register("dockerfile", MicronautDockerfile.class, task -> {
            task.getBaseImage().convention("eclipse-temurin:17-jre");
            task.getDockerFile().convention(build.file("docker/main/Dockerfile"));
        });
    }
}
