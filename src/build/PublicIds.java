/*
 * Build tool: makes aapt keep the ids of the kept R.java.
 * Usage: java PublicIds.java R.java OUT_RES_DIR RES_DIR...
 * Writes OUT_RES_DIR/values/ids.xml (every R.id) and OUT_RES_DIR/values/public.xml
 * (the R.java id of every resource that exists in the RES_DIRs); fails on a resource R.java lacks.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PublicIds {

    /**
     * Reads R.java into a map of "type/name" to hex id, collects every resource the RES_DIRs
     * define plus every R.id, then writes one public entry per collected resource with its R.java
     * id. Nothing is written when any collected resource has no R.java id, so old output files
     * stay as they were.
     */
    public static void main(String[] args) throws Exception {
        // Kept in the order the fields appear in R.java. The map is only looked up, so this order
        // never reaches the output.
        Map<String, String> rIds = new LinkedHashMap<>(); // "type/name" -> hex id
        String type = null;
        Matcher m;
        // A class line sets the current type, and each int field after it is filed under that
        // type. So "public static final int app_name = 2130706432;" inside class string becomes
        // "string/app_name" mapped to "0x7f000000".
        for (String line : Files.readAllLines(new File(args[0]).toPath())) {
            if ((m = Pattern.compile("public static final class (\\w+)").matcher(line)).find()) {
                // Int fields met before any class line are ignored, because type is still null.
                type = m.group(1);
            } else if (type != null && !type.equals("styleable")
                    && (m = Pattern.compile("public static final int (\\w+) = (-?\\d+);").matcher(line)).find()) {
                // The value is parsed as a long and printed as eight hex digits with a 0x prefix,
                // which is the form public.xml ids take.
                rIds.put(type + "/" + m.group(1), String.format("0x%08x", Long.parseLong(m.group(2))));
            }
        }
        // A TreeMap, so both output files list their entries sorted by "type/name" and give the
        // same text for the same input.
        Map<String, String> existing = new TreeMap<>(); // "type/R name" -> resource name
        // Every id in R.java counts as present, so each one gets a public entry and an ids.xml
        // item even when no scanned file declares it.
        for (String key : rIds.keySet()) {
            if (key.startsWith("id/")) {
                existing.put(key, key.substring(3));
            }
        }
        // Arguments from index 2 on are resource directories. A path that is missing or is not a
        // directory gives a null listing and is skipped.
        for (int i = 2; i < args.length; i++) {
            File[] dirs = new File(args[i]).listFiles();
            for (File dir : dirs == null ? new File[0] : dirs) {
                // The qualifier is dropped, so "drawable-hdpi" and "values-zh" give "drawable" and
                // "values".
                String dirType = dir.getName().split("-")[0];
                // Each entry of a resource directory must itself be a directory; a plain file
                // there makes listFiles return null and stops the tool.
                for (File f : Objects.requireNonNull(dir.listFiles())) {
                    if (dirType.equals("values")) {
                        scanValues(f, existing);
                    } else {
                        // Strips the extension and a nine-patch ".9", so "btn.9.png" and
                        // "main.xml" become "btn" and "main". The same name in several density
                        // folders collapses into one key.
                        String name = f.getName().replaceAll("(\\.9)?\\.[^.]+$", "");
                        existing.put(dirType + "/" + name, name);
                    }
                }
            }
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        List<String> unknown = new ArrayList<>();
        for (Map.Entry<String, String> e : existing.entrySet()) {
            String id = rIds.get(e.getKey());
            // A resource with no R.java id cannot be given a public id, so it is collected and
            // reported instead of written.
            if (id == null) {
                unknown.add(e.getKey());
                continue;
            }
            // The type is the text before the first '/', e.g. "style" from "style/Theme_App".
            String t = e.getKey().substring(0, e.getKey().indexOf('/'));
            pub.append("  <public type=\"").append(t).append("\" name=\"").append(e.getValue())
                    .append("\" id=\"").append(id).append("\"/>\n");
            // Only ids also go into ids.xml, which declares them so they exist without an @+id in
            // any layout.
            if (t.equals("id")) {
                ids.append("  <item type=\"id\" name=\"").append(e.getValue()).append("\"/>\n");
            }
        }
        // The exit comes before the values directory is touched, so a failed run leaves no partial
        // files.
        if (!unknown.isEmpty()) {
            System.err.println("Resources that R.java lacks (they would take another resource's id): " + unknown);
            System.exit(1);
        }
        File values = new File(args[1], "values");
        values.mkdirs();
        // writeString replaces any earlier public.xml and ids.xml.
        Files.writeString(new File(values, "public.xml").toPath(), pub.append("</resources>\n"));
        Files.writeString(new File(values, "ids.xml").toPath(), ids.append("</resources>\n"));
    }

    /**
     * Parses one values file and records each resource declared by the root's direct children
     * under "type/R field name". Nested elements are only read inside declare-styleable.
     */
    private static void scanValues(File f, Map<String, String> existing) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String tag = e.getTagName();
            String name = e.getAttribute("name");
            // Each attr named inside a styleable is recorded as its own attr resource, except
            // framework "android:" attrs, which this app does not define. Attr names are used as
            // written, with no '.' to '_' change.
            if (tag.equals("declare-styleable")) {
                for (Node a = e.getFirstChild(); a != null; a = a.getNextSibling()) {
                    if (a instanceof Element && !((Element) a).getAttribute("name").startsWith("android:")) {
                        existing.put("attr/" + ((Element) a).getAttribute("name"), ((Element) a).getAttribute("name"));
                    }
                }
                continue;
            }
            // A generic item takes its type from its type attribute, so <item type="id" name="x"/>
            // gives "id/x".
            if (tag.equals("item")) {
                tag = e.getAttribute("type");
            } else if (tag.endsWith("-array")) {
                tag = "array";
            } else if (tag.equals("eat-comment") || tag.equals("skip") || tag.equals("public")) {
                continue;
            }
            // R field names use '_' where resource names use '.', so style "Theme.App" is keyed
            // "style/Theme_App". The original "Theme.App" is kept as the name written to
            // public.xml.
            existing.put(tag + "/" + name.replace('.', '_'), name);
        }
    }
}
