/*
 * Prepares the Android side of the build in one run that must start from the project root, because
 * the aapt command names src/main paths relative to the working directory. main unpacks every AAR
 * under target/aars/all in sorted order. Jar contents go to the class folders, while AARs whose
 * file name is also in aars/main add their manifest package, macro values and resource files. A
 * second pass runs rewrite over every copied XML file, so a macro defined in any library is known
 * before references to it are replaced. aapt then builds R.java, and the edited app R supplies the
 * nested class names for each library R.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build, with the JDK alone: puts each AAR's classes on the class
 * path (target/classes, test AARs into target/test-classes), rewrites the libraries' resources into
 * what Debian's aapt 10 reads, runs aapt over the app's and the libraries' resources (R.java and
 * target/resources.ap_ for Robolectric), and gives each library package an R whose nested classes
 * extend the app's.
 *
 * Usage: java build/AndroidPrep.java &lt;target folder&gt;
 */
public class AndroidPrep {
    static final String APP_PACKAGE = "pt.xd.kitchendisplay";
    /**
     * Seeds the set of library packages, so these get a generated R even when no main AAR manifest
     * names them.
     */
    static final List<String> OWN_LIBRARY_PACKAGES = List.of("pt.xd.xdmapi");
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Captures the number of a -vNN qualifier that ends the folder name or is followed by another
     * qualifier; values-v31 yields 31.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(-|$)");
    static final Pattern PACKAGE_ATTR = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches only macro bodies without a '<'; rewrite removes definitions with the same pattern.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path resOut = target.resolve("aar-res");
        // Cleared first so resources of an AAR dropped since the last run are not handed to aapt.
        deleteTree(resOut);
        // Holds file names only: an AAR counts as main when a file of the same name is in
        // aars/main; all others feed test-classes.
        Set<String> mainAars = new HashSet<>();
        try (DirectoryStream<Path> s = Files.newDirectoryStream(target.resolve("aars/main"), "*.aar")) {
            for (Path p : s) mainAars.add(p.getFileName().toString());
        }
        List<Path> all = new ArrayList<>();
        try (DirectoryStream<Path> s = Files.newDirectoryStream(target.resolve("aars/all"), "*.aar")) {
            for (Path p : s) all.add(p);
        }
        // Sorted so the result repeats: files copied later replace earlier ones at the same path,
        // and a macro name seen again takes the later value.
        Collections.sort(all);
        Set<String> libraryPackages = new TreeSet<>(OWN_LIBRARY_PACKAGES);
        List<Path> resDirs = new ArrayList<>();
        Map<String, String> macros = new HashMap<>();
        for (Path aar : all) {
            String name = aar.getFileName().toString();
            boolean main = mainAars.contains(name);
            Path dest = main ? classes : testClasses;
            Path res = resOut.resolve(name.replace(".aar", "")).resolve("res");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    String n = entry.getName();
                    if (entry.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(entry)) { unjar(in, dest); }
                    } else if (main && n.equals("AndroidManifest.xml")) {
                        Matcher m = PACKAGE_ATTR.matcher(read(zip.getInputStream(entry)));
                        if (m.find()) libraryPackages.add(m.group(1));
                    } else if (main && n.startsWith("res/")) {
                        // This is the segment after res/, so res/values-v31/values.xml gives
                        // values-v31; files in folders at version 30 or above are skipped.
                        String folder = n.substring(4, n.indexOf('/', 4));
                        Matcher v = VERSION_QUALIFIER.matcher(folder);
                        if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        if (n.endsWith(".xml")) {
                            String text = read(zip.getInputStream(entry));
                            Matcher m = MACRO.matcher(text);
                            while (m.find()) macros.put(m.group(1), m.group(2).trim());
                            // Written unchanged here; the XML is rewritten only after every AAR
                            // has been read.
                            Files.writeString(out, text);
                        } else {
                            try (InputStream in = zip.getInputStream(entry)) {
                                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                }
            }
            if (Files.isDirectory(res)) resDirs.add(res);
        }
        for (Path res : resDirs) {
            try (var walk = Files.walk(res)) {
                for (Path p : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                    Files.writeString(p, rewrite(Files.readString(p), p.getParent().getFileName().toString(), macros));
                }
            }
        }

        Path rDir = target.resolve("generated-sources/r");
        // Emptied so R files of packages that no longer exist are not compiled.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        cmd.addAll(List.of("-I", FRAMEWORK, "-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString()));
        // aapt output goes to the build console; a non-zero exit stops before any R file is edited
        // or written.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path appR = rDir.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // Dropping final lets the library R classes below extend the app's nested classes.
        String r = Files.readString(appR).replace("public static final class", "public static class");
        // MaterialButton reads android:lStar's index, an API 31 attribute aapt 10 can't hold.
        r = r.replaceFirst("(public static final int ColorStateListItem_lStar\\s*=\\s*\\d+;)",
                "$1\n        public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;");
        Files.writeString(appR, r);
        List<String> types = new ArrayList<>();
        // Reads type names such as string or id from the edited text, so the pattern only matches
        // after the replacement above.
        Matcher t = Pattern.compile("public static class (\\w+) \\{").matcher(r);
        while (t.find()) types.add(t.group(1));
        libraryPackages.remove(APP_PACKAGE);
        for (String pkg : libraryPackages) {
            // Each nested class is empty and inherits the app's static fields, so a library's
            // R.string.x resolves to the same value as the app's.
            StringBuilder sb = new StringBuilder("package ").append(pkg).append(";\n\npublic final class R {\n");
            for (String type : types) {
                sb.append("    public static class ").append(type).append(" extends ").append(APP_PACKAGE)
                        .append(".R.").append(type).append(" {}\n");
            }
            sb.append("}\n");
            Path out = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString());
        }
    }

    /** Rewrites what aapt 10 refuses in a library resource file of the given folder. */
    static String rewrite(String text, String folder, Map<String, String> macros) {
        // Removes the attribute wherever it is set, as in colour state list items.
        text = text.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        text = text.replaceAll("<attr[^>]*name=\"android:lStar\"[^>]*/>", "");
        text = text.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
        // A reference to an unknown macro is left as written; quoteReplacement keeps '$' and '\'
        // in values literal.
        Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
        m.appendTail(sb);
        text = sb.toString();
        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        // Drops format only inside opening attr tags naming an android: attribute: <attr
        // name="android:textSize" format="dimension"/> keeps just the name.
        Matcher a = Pattern.compile("<attr\\b[^>]*name=\"android:[^\"]+\"[^>]*>").matcher(text);
        sb = new StringBuilder();
        while (a.find()) a.appendReplacement(sb, Matcher.quoteReplacement(a.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
        a.appendTail(sb);
        text = sb.toString();
        // A percent dimen becomes a fraction item: <dimen name="w">50%</dimen> turns into <item
        // name="w" type="dimen" format="fraction">50%</item>.
        text = text.replaceAll("<dimen name=\"([^\"]+)\">([\\d.]+%)</dimen>",
                "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        // Outside values folders a quoted @id/ reference becomes @+id/, so aapt declares the id
        // where it is used.
        if (!folder.startsWith("values")) text = text.replace("\"@id/", "\"@+id/");
        return text;
    }

    /**
     * Copies every file entry of the nested jar under dest, replacing existing files, but skips
     * the jar manifest and module-info classes; the caller's try closes the stream.
     */
    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
            Path out = dest.resolve(n);
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String read(InputStream in) throws IOException {
        try (in) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /**
     * Reverse path order puts children before their parent, so each folder is empty when deleted;
     * a missing path is a no-op.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var walk = Files.walk(p)) {
            for (Path f : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }
}
