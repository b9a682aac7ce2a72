/*
 * Unpacks Android library archives so a plain Java build can compile against them. Each archive's
 * classes.jar is extracted entry by entry into one class folder, and its R.txt is turned into Java
 * source for an R class. main loops over the archives, unpack and writeR handle the two halves,
 * and read pulls one text entry. An archive without classes.jar gets only an R class, and one with
 * no R.txt, or an empty one, gets none.
 */
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven puts no AAR on a class path. For each AAR in args[0], copies the classes of its
 * classes.jar into args[1] and writes its R class (from R.txt, under the package of its
 * AndroidManifest.xml) into the source folder args[2].
 */
public class Aars {
    public static void main(String[] args) throws Exception {
        Path classes = Paths.get(args[1]);
        // Only files named *.aar directly in args[0] are taken; subfolders are not searched.
        try (var aars = Files.newDirectoryStream(Paths.get(args[0]), "*.aar")) {
            for (Path aar : aars) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    ZipEntry jar = zip.getEntry("classes.jar");
                    if (jar != null) {
                        // All archives unpack into one tree, so a class present in two archives is
                        // left as the one written last.
                        unpack(zip.getInputStream(jar), classes);
                    }
                    ZipEntry rTxt = zip.getEntry("R.txt");
                    // An empty R.txt declares no resources, so no R class is written.
                    if (rTxt != null && rTxt.getSize() != 0) {
                        String manifest = read(zip, zip.getEntry("AndroidManifest.xml"));
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        // The first package attribute names the R package; if there is none,
                        // m.group throws and the build step stops.
                        m.find();
                        writeR(m.group(1), read(zip, rTxt), Paths.get(args[2]));
                    }
                }
            }
        }
    }

    private static String read(ZipFile zip, ZipEntry entry) throws Exception {
        return new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void unpack(InputStream jar, Path to) throws Exception {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Only .class entries are copied; resources and other files in the jar are
                // skipped.
                if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                Path file = to.resolve(e.getName());
                Files.createDirectories(file.getParent());
                Files.write(file, in.readAllBytes());
            }
        }
    }

    /** R.txt lines read "int[] styleable ActionBar { 0x7f040031, 0x7f040032 }" or "int attr x 0x7f040001". */
    private static void writeR(String pkg, String rTxt, Path sources) throws Exception {
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        // "int attr x 0x7f040001" becomes "public static int x = 0x7f040001;" inside the nested
        // class attr.
        for (String line : rTxt.split("\n")) {
            String[] p = line.trim().split(" ", 4);
            // The limit of 4 keeps a spaced int[] value as one part, and shorter lines such as
            // blank ones are dropped.
            if (p.length < 4) continue;
            // int[] values already come in braces, so the prefix gives new int[] { 0x7f040031,
            // 0x7f040032 }.
            String value = p[0].equals("int[]") ? "new int[] " + p[3] : p[3];
            // LinkedHashMap keeps the nested classes in the order their types first appear.
            types.computeIfAbsent(p[1], t -> new StringBuilder())
                    .append("    public static ").append(p[0]).append(' ').append(p[2])
                    .append(" = ").append(value).append(";\n");
        }
        StringBuilder r = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> r.append("  public static final class ").append(type)
                .append(" {\n").append(fields).append("  }\n"));
        // The path follows the package: androidx.appcompat gives androidx/appcompat/R.java under
        // args[2].
        Path file = sources.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, r.append("}\n"));
    }
}
