// Build step run by Maven in generate-sources (JDK only): Maven puts no AAR on a class path, so this
// unzips each AAR that the dependency plugin listed, puts its classes where javac and the tests find
// them, and runs Debian's aapt over the app's and the AARs' resources to make R and the resource
// package that Robolectric loads.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Reads the runtime and test AAR lists, unpacks each listed AAR once under target/aars, and
 * expands the jars inside into classes or test-classes. Resource folders, asset folders and
 * manifest packages are gathered from runtime AARs only. These feed a single aapt call that writes
 * R sources and the resource package. Afterwards, a properties file naming the manifest and
 * package is written under test-classes. main relies on list to parse both lists and on unzip for
 * the AARs and their inner jars.
 */
public class AndroidResources {
    public static void main(String[] args) throws Exception {
        // args[0] is the project base directory and args[1] the build output directory; a missing
        // argument fails on indexing.
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        List<String> runtime = list(target.resolve("aar-runtime.txt"));
        List<String> test = list(target.resolve("aar-test.txt"));
        List<String> resDirs = new ArrayList<>(), assetDirs = new ArrayList<>(), packages = new ArrayList<>();
        resDirs.add(base.resolve("src/main/res").toString());
        if (Files.isDirectory(base.resolve("src/main/assets"))) assetDirs.add(base.resolve("src/main/assets").toString());
        // LinkedHashSet keeps list order and drops an AAR named in both lists, so it is handled
        // once; the contains check below then sends its classes to classes, not test-classes.
        Set<String> all = new LinkedHashSet<>(runtime);
        all.addAll(test);
        for (String aar : all) {
            Path jar = Paths.get(aar);
            // Folder name is the AAR name without ".aar", e.g. foo-1.0.aar becomes aars/foo-1.0;
            // an existing folder skips unzipping on reruns.
            Path dir = target.resolve("aars").resolve(jar.getFileName().toString().replaceAll("\\.aar$", ""));
            if (!Files.isDirectory(dir)) unzip(jar, dir);
            Path classes = target.resolve(runtime.contains(aar) ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) try (DirectoryStream<Path> s = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) { s.forEach(jars::add); }
            // Inner jars are expanded on every run, overwriting files of the same name.
            for (Path j : jars) unzip(j, classes);
            // Test-only AARs add classes but nothing to the aapt inputs.
            if (!runtime.contains(aar)) continue;
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res").toString());
            if (Files.isDirectory(dir.resolve("assets"))) assetDirs.add(dir.resolve("assets").toString());
            Path rtxt = dir.resolve("R.txt");
            // Only AARs with a non-empty R.txt add their manifest package to --extra-packages, so
            // aapt also writes R for that package; repeats are skipped, and a missing manifest
            // throws.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                String manifest = new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
        }
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("resources.ap_");
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk"));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        for (String a : assetDirs) { cmd.add("-A"); cmd.add(a); }
        // Packages are joined with ':', e.g. a.b and c.d give "a.b:c.d"; with none an empty string
        // is passed.
        cmd.addAll(Arrays.asList("-J", rDir.toString(), "--extra-packages", String.join(":", packages), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Any non-zero exit stops the build; aapt output goes straight to the console through
        // inheritIO.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Absolute paths let the tests find the files whatever their working directory.
        Files.write(config, Arrays.asList(
                "android_merged_manifest=" + manifest.toAbsolutePath(),
                "android_resource_apk=" + apk.toAbsolutePath(),
                "android_custom_package=com.lannolix.eprintgo"), StandardCharsets.UTF_8);
    }

    private static List<String> list(Path file) throws IOException {
        // A missing list file means no AARs of that kind.
        if (!Files.exists(file)) return new ArrayList<>();
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
        // Entries are split on the platform path separator, ':' on Unix.
        return text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split(File.pathSeparator)));
    }

    private static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // META-INF entries are skipped so signature files don't land in classes.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = into.resolve(e.getName()).normalize();
                // Entries whose normalized path climbs out of the target folder, e.g. "../x", are
                // dropped.
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                byte[] data = in.readAllBytes();
                String name = e.getName();
                // aapt v1 rejects a forward "@id/x" in layouts that aapt2 built; "@+id/" means the same.
                if (name.startsWith("res/") && name.endsWith(".xml") && !name.startsWith("res/values"))
                    data = new String(data, StandardCharsets.UTF_8).replace("\"@id/", "\"@+id/").getBytes(StandardCharsets.UTF_8);
                // Files.write replaces any existing file.
                Files.write(out, data);
            }
        }
    }
}
