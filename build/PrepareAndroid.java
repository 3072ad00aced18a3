/*
 * main runs its steps in a fixed order: each AAR is unpacked and its jars' classes are copied into
 * one shared classes folder, then its res folder, manifest and package are gathered. The manifests
 * are then merged, and aapt runs over all gathered resource folders with the merged manifest.
 * unzip does the extraction for both AARs and jars, and parse reads every manifest. merge,
 * collectNames and add share one set of tag:name keys, which decides whether a library element is
 * copied or joined into one already present. An aapt exit code other than zero ends the run with
 * an exception.
 */
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Build step run by Maven at generate-sources (java build/PrepareAndroid.java, from the project
 * root): unpacks the AARs copied to target/aars, puts their classes into target/classes, merges
 * their manifests into the app's (target/AndroidManifest.xml) and makes R and target/resources.ap_
 * with Debian's aapt.
 */
public class PrepareAndroid {

    /**
     * Fills ${applicationId} in component names and in the serialized merged manifest.
     */
    static final String APP_ID = "com.it.vipguardapp";
    /**
     * The android: namespace; android:name is only found in it because parse makes the parser
     * namespace-aware.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        Path target = Path.of("target");
        Path classes = target.resolve("classes");
        Files.createDirectories(classes);
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        List<Document> libManifests = new ArrayList<>();
        File[] aars = target.resolve("aars").toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting fixes the order, so of two AARs the later one overwrites same-named class files,
        // and its res folder comes later in the -S list.
        Arrays.sort(aars);
        for (File aar : aars) {
            Path dir = target.resolve("aar").resolve(aar.getName().replace(".aar", ""));
            // An AAR already unpacked under target/aar is not extracted again, so its classes are
            // not recopied; its res, manifest and R.txt are still read on every run.
            if (!Files.isDirectory(dir)) {
                unzip(Files.newInputStream(aar.toPath()), dir, false);
                List<Path> jars = new ArrayList<>();
                // classes.jar comes first, then the jars in libs; with REPLACE_EXISTING, a class
                // present in both ends up as the libs copy.
                jars.add(dir.resolve("classes.jar"));
                File[] libs = dir.resolve("libs").toFile().listFiles((d, n) -> n.endsWith(".jar"));
                if (libs != null) for (File l : libs) jars.add(l.toPath());
                for (Path jar : jars) {
                    if (Files.exists(jar)) unzip(Files.newInputStream(jar), classes, true);
                }
            }
            Path res = dir.resolve("res");
            // Absent or empty res folders are not passed to aapt.
            if (Files.isDirectory(res) && res.toFile().list().length > 0) resDirs.add(res.toString());
            Document manifest = parse(dir.resolve("AndroidManifest.xml").toFile());
            libManifests.add(manifest);
            Path rTxt = dir.resolve("R.txt");
            // Only libraries with a non-empty R.txt get their manifest package into
            // --extra-packages, so aapt also writes an R class in that package.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                packages.add(manifest.getDocumentElement().getAttribute("package"));
            }
        }
        // The stand-ins' resources, each in a res folder beside its classes, go to aapt as a
        // library's do.
        Path stubs = Path.of("stubs/libs");
        try (var paths = Files.walk(stubs)) {
            // Path.endsWith compares whole name elements, so only folders named exactly res match;
            // sorting keeps the -S order the same between runs.
            for (Path res : paths.filter(p -> p.endsWith("res") && Files.isDirectory(p)).sorted().toList()) {
                resDirs.add(res.toString());
                // The package is the res folder's parent, relative to stubs/libs, with separators
                // turned into dots; e.g. stubs/libs/com/example/foo/res gives com.example.foo.
                packages.add(stubs.relativize(res.getParent()).toString().replace(File.separatorChar, '.'));
            }
        }
        Path merged = target.resolve("AndroidManifest.xml");
        merge(parse(new File("src/main/AndroidManifest.xml")), libManifests, merged.toFile());

        Path rDir = target.resolve("generated-sources/r");
        Path assets = Path.of("src/main/assets");
        Files.createDirectories(rDir);
        // -f overwrites earlier output, -m puts R.java in package folders under -J, and
        // --auto-add-overlay lets later -S folders add resources the earlier ones lack.
        // src/main/res comes first, so on a clash its values take precedence.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", merged.toString(), "-S", "src/main/res"));
        for (String r : resDirs) {
            cmd.add("-S");
            cmd.add(r);
        }
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // Packages are joined with colons, e.g. a.b and c.d become a.b:c.d. -I gives the framework
        // resources that android: references resolve against, -J the R output folder and -F the
        // packaged resource file.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to the build console, and waitFor blocks until aapt exits.
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
    }

    /**
     * Streams every file entry of in into to, creating folders as needed and overwriting files
     * already there; closing the ZipInputStream also closes in.
     */
    static void unzip(InputStream in, Path to, boolean classesOnly) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                // Directory entries are skipped because createDirectories makes each file's
                // folders; any name containing .. is not extracted.
                if (e.isDirectory() || name.contains("..")) continue;
                // For jars going into the shared classes folder, the signature files under
                // META-INF are dropped, while other META-INF files are kept.
                if (classesOnly && name.startsWith("META-INF/")
                        && (name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA"))) continue;
                Path out = to.resolve(name);
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static Document parse(File file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(file);
    }

    /**
     * Adds the libraries' permissions and application children to the app's manifest, each name
     * once, with ${applicationId} filled in.
     */
    static void merge(Document app, List<Document> libs, File out) throws Exception {
        // The app's manifest is changed in place and then written out; its first application
        // element receives every library's components.
        Element root = app.getDocumentElement();
        Element application = (Element) root.getElementsByTagName("application").item(0);
        Set<String> names = new HashSet<>();
        // Seeds the key set with the app's own elements, so a library entry with the same tag and
        // name is joined rather than copied twice.
        collectNames(root, names);
        for (Document lib : libs) {
            Element libRoot = lib.getDocumentElement();
            for (Node n = libRoot.getFirstChild(); n != null; n = n.getNextSibling()) {
                // startsWith also matches uses-permission-sdk-23; only top-level elements of the
                // library manifest are looked at.
                if (n instanceof Element && ((Element) n).getTagName().startsWith("uses-permission")) {
                    add(app, root, root.getElementsByTagName("application").item(0), (Element) n, names);
                }
            }
            NodeList libApps = libRoot.getElementsByTagName("application");
            // A library without an application element adds permissions only.
            if (libApps.getLength() == 0) continue;
            for (Node n = libApps.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) add(app, application, null, (Element) n, names);
            }
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        // The placeholder is replaced in the whole serialized text, so it is filled in any
        // attribute or text, not only in names.
        String xml = toString(t, app).replace("${applicationId}", APP_ID);
        Files.writeString(out.toPath(), xml);
    }

    static void collectNames(Element root, Set<String> names) {
        // getElementsByTagName("*") returns every descendant, so components and their nested
        // meta-data both get keys, e.g. activity:.MainActivity.
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            String name = e.getAttributeNS(ANDROID_NS, "name");
            // Actions and categories inside intent-filters are left out, since one action name can
            // appear under many components; elements without android:name add no key.
            if (!name.isEmpty() && !(e.getParentNode() instanceof Element
                    && ((Element) e.getParentNode()).getTagName().equals("intent-filter"))) {
                names.add(e.getTagName() + ":" + name.replace("${applicationId}", APP_ID));
            }
        }
    }

    static void add(Document app, Node parent, Node before, Element child, Set<String> names) {
        // An element with no android:name gets the key tag:, so after a library's first such
        // element of a tag, later ones are treated as duplicates.
        String key = child.getTagName() + ":" + child.getAttributeNS(ANDROID_NS, "name").replace("${applicationId}", APP_ID);
        if (!names.add(key)) {
            // The same component from several libraries (e.g. ComponentDiscoveryService): join its meta-data.
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && key.equals(((Element) n).getTagName() + ":"
                        + ((Element) n).getAttributeNS(ANDROID_NS, "name").replace("${applicationId}", APP_ID))) {
                    for (Node c = child.getFirstChild(); c != null; c = c.getNextSibling()) {
                        if (c instanceof Element) n.appendChild(app.importNode(c, true));
                    }
                }
            }
            return;
        }
        // importNode deep-copies the node into the app's document, since a node from another
        // Document cannot be inserted directly.
        Node copy = app.importNode(child, true);
        // before is the application element for permissions, which go just ahead of it, and null
        // for application children, which go last.
        if (before != null) parent.insertBefore(copy, before);
        else parent.appendChild(copy);
    }

    static String toString(Transformer t, Document doc) throws Exception {
        java.io.StringWriter w = new java.io.StringWriter();
        // Serializes the whole document with the indenting transformer that merge set up.
        t.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }
}
