/*
 * Drives the application conventions plugin through the stub Gradle runner in a temporary project
 * and checks what it produces. Each test writes the project files, runs tasks by name, then reads
 * the generated Dockerfile, the layer directories or the micronaut extension values.
 */
package no.melvevia.micronaut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.micronaut.gradle.MicronautExtension;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Gradle;

class MicronautV4ApplicationConventionsPluginTest {

    @TempDir
    File dir;

    /**
     * Rewrites the fixture files on every call and builds a new project in the same directory, so
     * output from an earlier call in the same test stays in place.
     */
    MicronautExtension run(String... options) throws Exception {
        Files.writeString(new File(dir, "gradle.properties").toPath(), "micronautVersion=4.6.3");
        Files.writeString(new File(dir, "build.gradle").toPath(), "dependencies { implementation files('lib(?).jar') }");
        new File(dir, "lib(?).jar").createNewFile();
        return Gradle.run(dir, List.of(options)).getExtensions().getByType(MicronautExtension.class);
    }

    String dockerfileFrom() throws Exception {
        return Files.readAllLines(new File(dir, "build/docker/main/Dockerfile").toPath()).get(0);
    }

    @Test
    void assembleWritesDockerfileFromDockerBaseImage() throws Exception {
        run("dockerfile");
        assertEquals("FROM eclipse-temurin:17-jre", dockerfileFrom());
        // Expects assemble to rewrite the Dockerfile using the -P value in place of the default
        // image.
        run("-PdockerBaseImage=alpine:3.20", "assemble");
        assertEquals("FROM alpine:3.20", dockerfileFrom());
    }

    @Test
    void buildLayersStripsMarker() throws Exception {
        run("buildLayers");
        // The dependency lib(?).jar is expected as lib.jar in layers/libs, and the manifest
        // Class-Path must name that renamed file.
        assertEquals(List.of("lib.jar"), List.of(new File(dir, "build/docker/main/layers/libs").list()));
        try (var jar = new JarFile(new File(dir, "build/docker/main/layers/app/application.jar"))) {
            assertEquals("libs/lib.jar", jar.getManifest().getMainAttributes().getValue("Class-Path"));
        }
    }

    @Test
    void commonConventionsNeedMicronautVersion() throws Exception {
        // Runs before run() writes gradle.properties, so micronautVersion is absent and the plugin
        // must fail.
        assertThrows(IllegalStateException.class, () -> Gradle.run(dir, List.of()));
        var micronaut = run();
        assertEquals("4.6.3", micronaut.getVersion().get());
        assertEquals(true, micronaut.getProcessing().getIncremental().get());
        assertEquals("[conta.*, no.melvevia.*, tritt.*, no.tritt.*]",
                micronaut.getProcessing().getAnnotations().get().toString());
    }
}
