/*
 * main does the whole job in one pass. It unpacks every AAR in the fourth argument and copies its
 * classes into the folder chosen by whether the third argument lists it. For main AARs only, it
 * records the library package and R.txt and adds a rewritten res-fixed folder as another -S input
 * to one aapt command. aapt's R.txt is then loaded as a map from "type name" to id, and
 * writeLibraryR writes each library's symbols as Java with those ids, so library code uses the
 * app's numbers. main must set the static target before unpack runs, and marker files make
 * unpacking and class copying happen once per AAR across runs.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step run by Maven in generate-sources (JDK only, started as a single-file program).
 * Maven puts no AAR on a class path, so this unpacks each AAR, copies its classes into
 * target/classes (test-only AARs into target/test-classes), rewrites library resources that
 * Debian's aapt (v1) cannot read, runs aapt to make the app's R and resources.ap_, writes one R
 * class per library package from that library's R.txt, and writes Robolectric's test_config.
 *
 * Arguments: project dir, framework-res.apk, main AARs, all AARs (path lists).
 */
public final class AarPrep {
    /**
     * Set once in main from the project dir. unpack resolves its aars folder against it, so it is
     * null until main has set it.
     */
    static Path target;

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        String framework = args[1];
        Set<String> mainAars = split(args[2]);
        Set<String> allAars = split(args[3]);
        target = base.resolve("target");
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path gen = target.resolve("generated-sources/r");
        // Cleared on every run, so R sources of AARs that are no longer listed do not survive;
        // aapt's -J then writes into it afresh.
        deleteTree(gen);
        Files.createDirectories(gen);

        // Argument order is the app manifest, the framework APK as include, then the app's res.
        // Each main library's res-fixed is appended in the loop, and assets and the outputs are
        // appended last.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework,
                "-S", base.resolve("src/main/res").toString()));
        // Maps a library package to its R.txt, in the order the AARs came; a package declared by
        // two AARs keeps the later R.txt.
        Map<String, Path> libraryRTxt = new LinkedHashMap<>();
        for (String aar : allAars) {
            boolean main = mainAars.contains(aar);
            Path dir = unpack(Paths.get(aar), main ? classes : testClasses);
            // Test-only AARs give classes only: none of their resources reach aapt and no R is
            // written for them.
            if (!main) continue;
            Path manifest = dir.resolve("AndroidManifest.xml");
            Path rTxt = dir.resolve("R.txt");
            // An AAR without a manifest, or with a missing or empty R.txt, still has its resources
            // added below but gets no R class.
            if (Files.exists(manifest) && Files.exists(rTxt) && Files.size(rTxt) > 0) {
                // Takes the first package attribute in the manifest text, found by regex and not
                // by an XML parser.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) libraryRTxt.put(m.group(1), rTxt);
            }
            Path fixed = dir.resolve("res-fixed");
            // res-fixed is made once per unpacked AAR and reused on later runs; a fresh unpack
            // deletes the whole folder, res-fixed included.
            if (Files.isDirectory(dir.resolve("res")) && !Files.exists(fixed)) fixResources(dir.resolve("res"), fixed);
            // A res-fixed with no regular file is not passed, for instance when every source
            // folder was a -v30 to -v99 one and was skipped.
            if (Files.isDirectory(fixed) && hasFiles(fixed)) {
                aapt.add("-S");
                aapt.add(fixed.toString());
            }
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            aapt.add("-A");
            aapt.add(assets.toString());
        }
        Path symbols = Files.createDirectories(target.resolve("r-symbols"));
        aapt.addAll(List.of("-J", gen.toString(), "--output-text-symbols", symbols.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to this process's console. A nonzero exit stops the build
        // before any library R is written.
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> ids = new HashMap<>();
        // Each line reads "type-of-value type name value", e.g. "int string app_name 0x7f0b0001",
        // which is stored as "string app_name" mapped to "0x7f0b0001". The limit of 4 keeps an
        // int[] value such as "{ 0x1, 0x2 }" whole.
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] parts = line.split(" ", 4);
            ids.put(parts[1] + " " + parts[2], parts[3]);
        }
        for (Map.Entry<String, Path> lib : libraryRTxt.entrySet()) {
            // A library that declares the app's own package is skipped, so it does not overwrite
            // the R that aapt wrote for that package into gen.
            if (!lib.getKey().equals("com.cyvizo.pet")) writeLibraryR(gen, lib.getKey(), lib.getValue(), ids);
        }

        // The file is written on the test class path under com/android/tools and points tests at
        // the app manifest and at the resources.ap_ that aapt just made.
        Path config = Files.createDirectories(testClasses.resolve("com/android/tools"));
        Files.writeString(config.resolve("test_config.properties"),
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                        + "android_custom_package=com.cyvizo.pet\n");
    }

    /**
     * Splits on the platform path separator and keeps only non-blank entries ending in .aar,
     * trimmed, in first-seen order without duplicates. For example, "a.aar:b.jar::a.aar" with ':'
     * as separator gives {a.aar}.
     */
    static Set<String> split(String list) {
        Set<String> set = new LinkedHashSet<>();
        for (String s : list.split(File.pathSeparator)) if (!s.isBlank() && s.endsWith(".aar")) set.add(s.trim());
        return set;
    }

    /** Unzips the AAR once, and copies the classes of classes.jar and libs/*.jar into out. */
    static Path unpack(Path aar, Path out) throws IOException {
        // The folder name is the file name with ".aar" removed, e.g. lib-1.0.aar unpacks to
        // target/aars/lib-1.0.
        String name = aar.getFileName().toString().replace(".aar", "");
        Path dir = target.resolve("aars").resolve(name);
        // The stamp is written only after unzip completes. A run that stopped midway finds no
        // stamp, so the dir is deleted and unpacked again.
        Path stamp = dir.resolve(".unpacked");
        if (!Files.exists(stamp)) {
            deleteTree(dir);
            unzip(aar, dir, e -> true);
            Files.writeString(stamp, "");
        }
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (DirectoryStream<Path> libs = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
                libs.forEach(jars::add);
            }
        }
        // The marker lives inside out, so classes are copied once per output folder, and deleting
        // that folder forces a new copy.
        Path copied = out.resolve(".aar-" + name);
        if (!Files.exists(copied)) {
            // Jar META-INF entries are dropped except META-INF/services, which keeps service
            // registrations. A later jar overwrites a file of the same name from an earlier one.
            for (Path jar : jars) unzip(jar, out, e -> !e.startsWith("META-INF/") || e.startsWith("META-INF/services/"));
            Files.writeString(copied, "");
        }
        return dir;
    }

    /**
     * Receives the entry name as stored in the zip, with '/' separators, e.g.
     * "META-INF/services/x".
     */
    interface Filter { boolean keep(String entry); }

    /**
     * Extracts each regular-file entry the filter keeps and overwrites existing files, so a later
     * entry of the same name wins.
     */
    static void unzip(Path zip, Path dir, Filter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !filter.keep(e.getName())) continue;
                Path f = dir.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves dir, e.g. "../x", is skipped rather than
                // written outside it.
                if (!f.startsWith(dir)) continue;
                // Parents are created for each file because directory entries are skipped and may
                // be absent anyway.
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Copies res to fixed, rewriting what aapt v1 rejects (see ANDROID-BUILD.md). */
    static void fixResources(Path res, Path fixed) throws Exception {
        // The first pass gathers macro definitions from every values* XML file, so a macro defined
        // in one file can be used in any other. A later definition of the same name replaces an
        // earlier one.
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        List<Path> files = new ArrayList<>();
        try (var walk = Files.walk(res)) { walk.filter(Files::isRegularFile).forEach(files::add); }
        for (Path f : files) {
            if (f.toString().endsWith(".xml") && f.getParent().getFileName().toString().startsWith("values")) {
                Matcher m = macro.matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
        for (Path f : files) {
            String folder = f.getParent().getFileName().toString();
            // Folders qualified -v30 to -v99 are left out, e.g. values-v31 or drawable-v30-night,
            // while values-v21 or a three-digit level is kept.
            if (folder.matches(".*-v(3[0-9]|[4-9][0-9])(-.*)?")) continue;
            // The copy keeps its relative path under fixed, e.g. res/layout/a.xml goes to
            // res-fixed/layout/a.xml.
            Path out = fixed.resolve(res.relativize(f).toString());
            Files.createDirectories(out.getParent());
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String xml = Files.readString(f);
            // Macro definitions are removed from the copy. Each use becomes the macro's trimmed
            // value, e.g. "@macro/t" with t defined as "@string/t" becomes "@string/t", and an
            // undefined name becomes @null.
            xml = macro.matcher(xml).replaceAll("");
            Matcher use = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (use.find()) use.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(use.group(1), "@null")));
            use.appendTail(sb);
            xml = sb.toString();
            if (folder.startsWith("values")) {
                // Both the self-closing and the empty form of an id declaration become the generic
                // item form, e.g. <id name="x"/> becomes <item type="id" name="x"/>.
                xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // Only dimens whose value ends in %, such as 50%, are rewritten into the item
                // form.
                xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
                // The format is dropped from attrs that name an android: attribute, in either
                // attribute order, and an android:lStar attr is removed entirely.
                xml = xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                xml = xml.replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
                xml = xml.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
            } else {
                // Outside values folders every "@id/ reference becomes "@+id/, so aapt creates an
                // id even where it is used without a declaration.
                xml = xml.replace("\"@id/", "\"@+id/");
            }
            // A file that has inline aapt:attr blocks is written by splitInlineAttrs, which also
            // writes the extracted files.
            if (xml.contains("<aapt:attr")) {
                splitInlineAttrs(xml, out);
            } else {
                Files.writeString(out, xml);
            }
        }
    }

    /** Moves each inline aapt:attr block into a file of its own and points the attribute at it. */
    static void splitInlineAttrs(String xml, Path out) throws Exception {
        // Namespace awareness is needed so getElementsByTagNameNS can find aapt:attr by its
        // namespace URI.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        String baseName = out.getFileName().toString().replace(".xml", "");
        // The resource type is the folder name up to its first '-', e.g. drawable-v24 gives
        // drawable.
        String type = out.getParent().getFileName().toString().split("-")[0];
        // The list is live: it shrinks as each block is removed, which ends the loop. The last
        // block in document order is taken first, so a nested block is moved out before the block
        // around it is copied.
        NodeList attrs = doc.getElementsByTagNameNS("http://schemas.android.com/aapt", "attr");
        int n = 0;
        while (attrs.getLength() > 0) {
            Element attr = (Element) attrs.item(attrs.getLength() - 1);
            Element child = null;
            // Keeps the last element child and ignores text and comments.
            for (Node c = attr.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) child = (Element) c;
            // Names count up within one file, e.g. ic_bg.xml yields ic_bg__0, then ic_bg__1.
            String name = baseName + "__" + (n++);
            Element parent = (Element) attr.getParentNode();
            String attrName = attr.getAttribute("name");
            parent.removeChild(attr);
            // A block with no element child is simply removed and gets no file.
            if (child == null) continue;
            // The root tag chooses the folder: drawable roots and animator roots by name, anything
            // else the type of the file's own folder. For example, a gradient inside a drawable
            // goes to drawable.
            String childType = child.getLocalName().equals("vector") || child.getLocalName().equals("animated-vector")
                    || child.getLocalName().equals("selector") || child.getLocalName().equals("shape") ? "drawable"
                    : child.getLocalName().equals("objectAnimator") || child.getLocalName().equals("set")
                    || child.getLocalName().equals("animator") ? "animator" : type;
            Document sub = dbf.newDocumentBuilder().newDocument();
            Element copy = (Element) sub.importNode(child, true);
            // The copied root declares the android namespace itself, since it had that declaration
            // only from the document it was taken from.
            copy.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", "http://schemas.android.com/apk/res/android");
            sub.appendChild(copy);
            // The extracted file goes to the unqualified sibling folder, e.g.
            // res-fixed/drawable-v24/ic.xml puts ic__0.xml in res-fixed/drawable.
            Path subOut = out.getParent().resolveSibling(childType).resolve(name + ".xml");
            Files.createDirectories(subOut.getParent());
            write(sub, subOut);
            // Only android: attributes are pointed at the new file, e.g.
            // android:fillColor="@drawable/ic__0"; for other names the block is removed with no
            // replacement.
            if (attrName.startsWith("android:")) {
                parent.setAttributeNS("http://schemas.android.com/apk/res/android", attrName, "@" + childType + "/" + name);
            }
        }
        // The outer file is written only after every block has been taken out.
        write(doc, out);
    }

    static void write(Document doc, Path out) throws Exception {
        // Uses the default identity transform, writing the DOM as it stands with the factory's
        // default output settings.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.transform(new DOMSource(doc), new StreamResult(out.toFile()));
    }

    /** Writes package.R with the ids that aapt gave the app, for every symbol in the library's R.txt. */
    static void writeLibraryR(Path gen, String pkg, Path rTxt, Map<String, String> ids) throws IOException {
        // The TreeMap orders the nested classes by type name, e.g. attr before string, with one
        // StringBuilder of fields per type.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] parts = line.split(" ", 4);
            // Lines with fewer than four parts, such as blank lines, are skipped.
            if (parts.length < 4) continue;
            boolean array = parts[0].equals("int[]");
            String value = ids.get(parts[1] + " " + parts[2]);
            // A name containing _android_ that is not found as it stands is tried with that part
            // replaced by one _, e.g. styleable View_android_focusable looks up View_focusable.
            if (value == null && parts[2].contains("_android_")) value = ids.get(parts[1] + " " + parts[2].replace("_android_", "_"));
            // A symbol that aapt did not give the app gets 0 or an empty array, so the R class
            // still compiles.
            if (value == null) value = array ? "{ }" : "0";
            // For example, "int[] styleable View ..." becomes "public static int[] View = new
            // int[] " plus the app's value, inside class styleable.
            types.computeIfAbsent(parts[1], k -> new StringBuilder())
                    .append("    public static ").append(array ? "int[] " : "int ").append(parts[2]).append(" = ")
                    .append(array ? "new int[] " : "").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> type : types.entrySet()) {
            src.append("  public static final class ").append(type.getKey()).append(" {\n").append(type.getValue()).append("  }\n");
        }
        src.append("}\n");
        // The source goes to the package's folder under gen, e.g. package a.b is written to
        // gen/a/b/R.java.
        Path dir = Files.createDirectories(gen.resolve(pkg.replace('.', '/')));
        Files.writeString(dir.resolve("R.java"), src);
    }

    static boolean hasFiles(Path dir) throws IOException {
        // True when a regular file lies anywhere below dir; empty subfolders do not count.
        try (var walk = Files.walk(dir)) { return walk.anyMatch(Files::isRegularFile); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order puts every path before its parent, so files and subfolders are deleted
            // before the folders that hold them.
            walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
