// Stand-in for Micronaut's MicronautDockerfile.
package io.micronaut.gradle.docker;

import java.nio.file.Files;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;

public abstract class MicronautDockerfile extends DefaultTask {

    @Input
    public abstract Property<String> getBaseImage();

    @OutputFile
    public abstract RegularFileProperty getDockerFile();

    public void baseImage(String baseImage) {
        getBaseImage().set(baseImage);
    }

    @TaskAction
    public void write() throws Exception {
        Files.writeString(getDockerFile().get().getAsFile().toPath(), "FROM " + getBaseImage().get()
                + "\nWORKDIR /app\nCOPY layers/libs libs\nCOPY layers/app .\nCMD java -jar application.jar\n");
    }
}
