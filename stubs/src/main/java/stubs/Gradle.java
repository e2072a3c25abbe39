// Stand-in for the gradle command, on Gradle's ProjectBuilder.
package stubs;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.testfixtures.ProjectBuilder;

public class Gradle {

    private static final Set<Task> DONE = new HashSet<>();

    public static void main(String[] args) {
        try {
            run(new File(args[0]), List.of(args).subList(1, args.length));
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    public static Project run(File dir, List<String> options) throws Exception {
        File file = new File(dir, "gradle.properties");
        Properties properties = new Properties();
        // Reads only the project's gradle.properties, not the one in the Gradle user home that the
        // gradle command also reads, and -P values loaded afterwards override it.
        properties.load(new StringReader(file.exists() ? Files.readString(file.toPath()) : ""));
        for (String option : options) {
            if (option.startsWith("-P")) {
                properties.load(new StringReader(option.substring(2)));
            }
        }
        Project real = ProjectBuilder.builder().withProjectDir(dir).build();
        // ProjectBuilder has no Gradle properties, so the plugin is handed these.
        ClassLoader loader = Gradle.class.getClassLoader();
        Object providers = Proxy.newProxyInstance(loader, new Class<?>[] {ProviderFactory.class},
                (proxy, method, args) -> method.getName().equals("gradleProperty")
                        ? real.provider(() -> properties.getProperty((String) args[0]))
                        : method.invoke(real.getProviders(), args));
        Object project = Proxy.newProxyInstance(loader, new Class<?>[] {Project.class}, (proxy, method, args) ->
                method.getName().equals("getProviders") ? providers : method.invoke(real, args));
        Properties id = new Properties();
        id.load(loader.getResourceAsStream("META-INF/gradle-plugins/no.melvevia.micronaut.application.properties"));
        ((Plugin<Object>) Class.forName(id.getProperty("implementation-class")).getConstructor().newInstance())
                .apply(project);
        real.apply(action -> action.from("build.gradle"));
        options.stream().filter(name -> !name.startsWith("-P")).forEach(name -> run(real.getTasks().getByName(name)));
        return real;
    }

    private static void run(Task task) {
        if (DONE.add(task)) {
            task.getTaskDependencies().getDependencies(task).forEach(Gradle::run);
            System.out.println("> Task :" + task.getName());
            // As with Gradle's NO-SOURCE, a task that declares source files but has none runs no
            // actions, but unlike Gradle there is no up-to-date check or caching.
            if (!task.getInputs().getHasSourceFiles() || !task.getInputs().getSourceFiles().isEmpty()) {
                task.getOutputs().getFiles().forEach(file -> file.getParentFile().mkdirs());
                task.getActions().forEach(action -> action.execute(task));
            }
        }
    }
}
