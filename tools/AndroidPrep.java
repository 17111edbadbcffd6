// Build step run by exec-maven-plugin in generate-sources (JDK single-file source launcher).
// Unpacks the AAR dependencies (their classes into the class output folders, their res/ for aapt),
// rewrites the two aapt2-only constructs that Debian's aapt v1 rejects, and runs aapt to make R.java
// for the app and the AAR packages plus the resource apk that Robolectric loads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Takes the project folder as its first argument; everything it writes goes under that folder's
 * target, and it reads the app's manifest and res folder from src/main.
 */
public class AndroidPrep {
    public static void main(String[] a) throws Exception {
        Path base = Paths.get(a[0]);
        Path target = base.resolve("target");
        Path aarDir = target.resolve("aar");
        // resDirs keeps each main AAR's res folder in the order met, and aapt gets them as -S
        // after the app's own; packages is a TreeMap keyed by manifest package, so a package seen
        // twice keeps the later AAR's folder.
        List<Path> resDirs = new ArrayList<>();
        Map<String, Path> packages = new TreeMap<>();
        List<Path> jars = new ArrayList<>();
        // Both scopes unpack their jars into their own class folder, but only main AARs give
        // resources and packages; test jars still join the R reference scan below.
        for (String scope : new String[] {"main", "test"}) {
            Path from = target.resolve("aars").resolve(scope);
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            if (!Files.isDirectory(from)) continue;
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(from, "*.aar")) {
                for (Path aar : ds) {
                    // Only a trailing .aar is cut, so foo-1.0.aar unpacks into target/aar/foo-1.0.
                    String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                    Path out = aarDir.resolve(name);
                    unzip(aar, out);
                    for (Path jar : findJars(out)) {
                        unzip(jar, classes);
                        jars.add(jar);
                    }
                    Path res = out.resolve("res");
                    if (Files.isDirectory(res) && scope.equals("main")) {
                        sanitize(res);
                        resDirs.add(res);
                        String pkg = manifestPackage(out.resolve("AndroidManifest.xml"));
                        if (pkg != null) packages.put(pkg, out);
                    }
                }
            }
        }
        // extra gets each known package whose R classes some unpacked jar refers to. Each jar's
        // class bytes are read as ISO-8859-1, which maps every byte to one char, so a name such as
        // androidx/core/R$ inside a constant pool shows up as plain text.
        Set<String> extra = new TreeSet<>();
        for (Path jar : jars) {
            byte[] all = readAll(jar);
            String text = new String(all, "ISO-8859-1");
            for (String pkg : packages.keySet()) {
                if (text.contains(pkg.replace('.', '/') + "/R$")) extra.add(pkg);
            }
        }
        Path gen = target.resolve("generated-sources").resolve("r");
        Files.createDirectories(gen);
        // -m writes R.java under gen by package and -F writes the resource apk; --auto-add-overlay
        // lets the later -S folders add resources the app's own res does not declare.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // With --extra-packages, aapt writes the same R class again under each listed package,
        // joined by ':'.
        if (!extra.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", extra));
        }
        // The exact command line is kept in target/aar/aapt-command.txt before aapt runs, whether
        // or not it then succeeds.
        Files.write(aarDir.resolve("aapt-command.txt"), String.join(" ", cmd).getBytes("UTF-8"));
        // inheritIO sends aapt's output to the build's own console; a non-zero exit ends main with
        // an exception.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
    }

    /**
     * Collects classes.jar at the AAR root and any jars directly under libs; an AAR with neither
     * gives an empty list.
     */
    static List<Path> findJars(Path out) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
        Path libs = out.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
                for (Path p : ds) jars.add(p);
            }
        }
        return jars;
    }

    /**
     * Takes the first package="..." attribute in the file; null when the manifest is absent or has
     * none.
     */
    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest), "UTF-8"));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Only values* folders, such as values and values-night, are rewritten: <id name="x"/> becomes
     * <item type="id" name="x"/>, and the android:lStar attr becomes a local float attr named
     * android_lStar. A file is written back only when its text changed.
     */
    static void sanitize(Path res) throws IOException {
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res, "values*")) {
            for (Path dir : dirs) {
                try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.xml")) {
                    for (Path f : files) {
                        String s = new String(Files.readAllBytes(f), "UTF-8");
                        String t = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                        if (!t.equals(s)) Files.write(f, t.getBytes("UTF-8"));
                    }
                }
            }
        }
    }

    /**
     * Concatenates the bytes of every .class entry and skips all other entries.
     */
    static byte[] readAll(Path jar) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(jar))) {
            byte[] buf = new byte[8192];
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (!e.getName().endsWith(".class")) continue;
                for (int n; (n = zin.read(buf)) > 0; ) bos.write(buf, 0, n);
            }
        }
        return bos.toByteArray();
    }

    /**
     * Entries under META-INF/ are not copied. Existing files are replaced, so a later jar's class
     * overwrites an earlier one with the same name.
     */
    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                Path dest = out.resolve(e.getName()).normalize();
                // An entry whose normalized path falls outside out, such as ../x, is skipped.
                if (!dest.startsWith(out)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(dest);
                } else if (!e.getName().startsWith("META-INF/")) {
                    Files.createDirectories(dest.getParent());
                    Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
