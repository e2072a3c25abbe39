/*
 * Gradle plugin that applies the Micronaut minimal application and Docker plugins, makes assemble
 * also produce Dockerfiles, and post-processes the built Docker layers. After each BuildLayersTask
 * runs, it first renames the layer files to drop "(?)" from their names, then edits the
 * application JAR manifest so its Class-Path entries match the new names. The shared Micronaut
 * settings are applied last.
 */
package no.melvevia.micronaut;

import io.micronaut.gradle.MicronautMinimalApplicationPlugin;
import io.micronaut.gradle.docker.MicronautDockerPlugin;
import io.micronaut.gradle.docker.MicronautDockerfile;
import io.micronaut.gradle.docker.tasks.BuildLayersTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Manifest;

import org.gradle.api.Project;
import org.gradle.api.plugins.PluginManager;

/**
 * Application conventions: applies the Micronaut minimal application and Docker plugins,
 * and removes the "(?)" marker from the Docker layer file names and the application JAR's
 * manifest Class-Path.
 */
public class MicronautV4ApplicationConventionsPlugin extends MicronautV4ConventionsPlugin {

    @Override
    public void apply(Project project) {
        PluginManager pluginManager = project.getPluginManager();

        pluginManager.apply(MicronautMinimalApplicationPlugin.class);
        pluginManager.apply(MicronautDockerPlugin.class);

        // The optional dockerBaseImage Gradle property overrides the base image of every
        // Dockerfile task; when it is absent the task keeps its own default.
        project.getTasks().withType(MicronautDockerfile.class).configureEach(mdf -> {
            var dockerBaseImage = project.getProviders().gradleProperty("dockerBaseImage");
            if (dockerBaseImage.isPresent()) {
                mdf.baseImage(dockerBaseImage.get());
            }
        });
        // Running assemble therefore also generates every Dockerfile.
        project.getTasks().named("assemble", task -> task.dependsOn(
                project.getTasks().withType(MicronautDockerfile.class)));

        // After the layers are built, strip the "(?)" marker from file names and the manifest Class-Path
        project.getTasks().withType(BuildLayersTask.class).configureEach(task -> {
            // Runs after the layer task's own action, once the files exist on disk.
            task.doLast("stripCapabilitySuffix", action -> {
                // The layers path is resolved at execution time, so a build directory changed
                // later in configuration is still honoured.
                File layersDir = project.getLayout().getBuildDirectory()
                        .dir("docker/main/layers")
                        .get()
                        .getAsFile();
                // Renaming comes before the manifest edit so that, for example, a Class-Path entry
                // "libs/foo(?).jar" becomes "libs/foo.jar", matching the renamed file.
                stripFilenames(layersDir);
                fixManifestClassPath(new File(layersDir, "app/application.jar"));
            });
        });

        // Comes after the plugins above because it looks up the MicronautExtension, and getByType
        // throws if no such extension is registered.
        applyCommonConventions(project);
    }

    /**
     * Recursively renames files under the given directory, removing "(?)" from their names.
     */
    static void stripFilenames(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null for a missing path or a non-directory, so an absent layers
        // directory is a no-op.
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                stripFilenames(file);
            } else if (file.getName().contains("(?)")) {
                // Every occurrence is removed, and the file stays in the same parent, e.g.
                // "lib(?).jar" becomes "lib.jar".
                file.renameTo(new File(file.getParent(), file.getName().replace("(?)", "")));
            }
        }
    }

    /**
     * Removes "(?)" from the Class-Path attribute in the given JAR's MANIFEST.MF.
     */
    static void fixManifestClassPath(File jarFile) {
        // A missing JAR is skipped rather than treated as an error.
        if (!jarFile.exists()) return;
        // Opens the JAR as a zip file system, so the manifest can be rewritten in place; changes
        // are written back when the file system is closed.
        try (FileSystem fs = FileSystems.newFileSystem(jarFile.toPath(), (ClassLoader) null)) {
            Path manifestPath = fs.getPath("META-INF/MANIFEST.MF");
            var manifest = new Manifest();
            try (InputStream is = Files.newInputStream(manifestPath)) {
                manifest.read(is);
            }
            String classPath = manifest.getMainAttributes().getValue("Class-Path");
            // A manifest with no Class-Path or no marker is left untouched and the JAR is not
            // rewritten.
            if (classPath == null || !classPath.contains("(?)")) return;

            manifest.getMainAttributes().putValue(
                    "Class-Path",
                    classPath.replace("(?)", ""));
            try (OutputStream os = Files.newOutputStream(manifestPath)) {
                manifest.write(os);
            }
        } catch (IOException e) {
            // Wrapping in an unchecked exception fails the Gradle task.
            throw new RuntimeException("Failed to fix manifest Class-Path in " + jarFile, e);
        }
    }
}
