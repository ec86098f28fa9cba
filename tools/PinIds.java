/*
 * Writes aapt's public.xml and ids.xml so that aapt reuses the resource ids of a given R.java.
 * main first calls scan on each res folder to collect defined resources as "type/name" keys and
 * the names of declared ids. It then reads R.java line by line, taking each inner class name as
 * the current type. Arguments are R.java, the output folder and then the res folders.
 */
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build step: gives aapt the ids of the given R.java. Writes OUT/values/public.xml with a
 * public line for each resource of R.java that one of the res folders defines, and
 * OUT/values/ids.xml declaring every id of R.java that no res folder declares already.
 * Usage: java tools/PinIds.java R.java OUT RES...
 */
public class PinIds {
    /**
     * Each class line sets the type for the fields that follow, and fields before any class line
     * are skipped.
     */
    static final Pattern CLASS = Pattern.compile("public static final class (\\w+)");
    static final Pattern FIELD = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+);");
    /**
     * The tag name must be followed by whitespace, so only start tags that carry attributes, one
     * of them name, match.
     */
    static final Pattern NAMED = Pattern.compile("<(\\w[\\w-]*)\\s[^>]*?name=\"([^\"]+)\"[^>]*?>");
    static final Pattern TYPE = Pattern.compile("type=\"(\\w+)\"");

    public static void main(String[] args) throws IOException {
        Set<String> defined = new HashSet<>();
        Set<String> declaredIds = new HashSet<>();
        for (int i = 2; i < args.length; i++) scan(Path.of(args[i]), defined, declaredIds);

        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        String type = null;
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) { type = c.group(1); continue; }
            Matcher f = FIELD.matcher(line);
            // Styleable entries are skipped, since they are not resource ids.
            if (type == null || type.equals("styleable") || !f.find()) continue;
            String name = f.group(1);
            // An id gets a public line even when no res folder declares it, because ids.xml then
            // declares it, for example an R id "foo" with no res entry.
            if (type.equals("id")) {
                if (!declaredIds.contains(name)) ids.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
            } else if (!defined.contains(type + "/" + name)) {
                continue;
            }
            pub.append("  <public type=\"").append(type).append("\" name=\"").append(name)
               .append("\" id=\"").append(f.group(2)).append("\"/>\n");
        }
        Path values = Path.of(args[1], "values");
        Files.createDirectories(values);
        Files.writeString(values.resolve("public.xml"), pub.append("</resources>\n"));
        Files.writeString(values.resolve("ids.xml"), ids.append("</resources>\n"));
    }

    /** Notes each resource a res folder defines as "type/name" (names as R spells them). */
    static void scan(Path res, Set<String> defined, Set<String> declaredIds) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res)) {
            for (Path dir : dirs) {
                // The type is the folder name up to the first hyphen, so "drawable-hdpi" gives
                // "drawable".
                String type = dir.getFileName().toString().split("-")[0];
                List<Path> files = new ArrayList<>();
                try (DirectoryStream<Path> fs = Files.newDirectoryStream(dir)) { fs.forEach(files::add); }
                for (Path file : files) {
                    String fn = file.getFileName().toString();
                    if (!type.equals("values")) {
                        // The name ends at the first dot, so "icon.9.png" gives "icon".
                        defined.add(type + "/" + fn.substring(0, fn.indexOf('.') < 0 ? fn.length() : fn.indexOf('.')));
                        continue;
                    }
                    Matcher m = NAMED.matcher(Files.readString(file));
                    while (m.find()) {
                        // Names with a colon, such as those with a namespace prefix, are not
                        // resources of this folder.
                        if (m.group(2).contains(":")) continue;
                        // R spells dotted names with underscores, so "Theme.App" becomes
                        // "Theme_App".
                        String tag = m.group(1), name = m.group(2).replace('.', '_');
                        String t = switch (tag) {
                            case "string-array", "integer-array" -> "array";
                            case "declare-styleable" -> null;
                            // An item's type comes from its type attribute, and an item without
                            // one is skipped.
                            case "item" -> {
                                Matcher tm = TYPE.matcher(m.group());
                                yield tm.find() ? tm.group(1) : null;
                            }
                            default -> tag;
                        };
                        if (t == null) continue;
                        if (t.equals("id")) declaredIds.add(name);
                        defined.add(t + "/" + name);
                    }
                }
            }
        }
    }
}
