/*
 * Packs a directory tree into one Lua installer script. Each regular file is read, Lua sources are
 * minified by running the bundled luaparse and luamin JavaScript in a JavaScript script engine
 * while keeping their leading comment header, and the result is gzip-compressed and
 * Base64-encoded. encodeDir walks the tree recursively and collects one EncodedEntry per file,
 * keyed by its path relative to the root. main takes a source directory and a target file, prints
 * size totals, then writes the extract.lua resource followed by an install call that lists every
 * path and content pair. The two JavaScript resources are read once, when the class is
 * initialized.
 */
package eu.jalmeza.xwos.tools.luapkg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class MkInstaller {
    private static final int BUF_SIZE = 64 * 1024;
    private static final String LUAMIN_JS = readResource("/eu/jalmeza/xwos/tools/luapkg/luamin/luamin.js");
    private static final String LUAPARSE_JS = readResource("/eu/jalmeza/xwos/tools/luapkg/luaparse/luaparse.js");

    public static List<EncodedEntry> encodeDir(File dir) throws IOException {
        List<EncodedEntry> result = new ArrayList<EncodedEntry>();
        encodeDir("", result, dir);
        return result;
    }

    /**
     * The prefix grows by each directory name plus a slash, so root/a/b.lua is stored as
     * "a/b.lua". Directories whose names start with a dot are skipped, but dot files are still
     * encoded.
     */
    public static void encodeDir(String prefix,  List<EncodedEntry> result, File dir) throws IOException {
        for(File f: dir.listFiles()) {

            if(f.isFile()) {
                EncodedEntry entry = encode(prefix, f);
                result.add(entry);
                System.out.println("encoded " + entry.fname + " from " + entry.sourceSize + " to " + entry.compressedSize + " (" + entry.content.length() + ") bytes.");
            } else if (f.isDirectory() &&  !f.getName().startsWith(".")) {
                encodeDir(prefix + f.getName() + "/", result, f);
            }
        }
    }

    public static byte[] readFile(File file) throws IOException {
        try(FileInputStream fis = new FileInputStream(file) ){
            return read(fis);

        }
    }

    public static String readResource(String name) {
        try(InputStream is = MkInstaller.class.getResourceAsStream(name); ) {
            try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[BUF_SIZE];
                int read = is.read(buf);
                while (read > 0) {
                    baos.write(buf, 0, read);
                    read = is.read(buf);
                }
                return new String(baos.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static byte[] read(InputStream is) throws IOException {
        try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[BUF_SIZE];
            int read = is.read(buf);
            while (read > 0) {
                baos.write(buf, 0, read);
                read = is.read(buf);
            }
            return baos.toByteArray();
        }
    }
    public static byte[] minimize(byte[] source) throws ScriptException {
        String origSource = new String(source, StandardCharsets.ISO_8859_1);

        // keep the leading comment lines as they are; the minifier drops comments
        StringBuffer header = new StringBuffer();
        for(String line : origSource.split("\n")) {
            // The header stops at the first line that is not a "--" comment, or that opens a long
            // comment it does not close; a blank line also ends it.
            if(!line.trim().startsWith("--") || line.trim().matches("--\\[(=*)\\[(?!.*\\]\\1\\]).*")) break;
            header.append(line).append("\n");
        }

        ScriptEngineManager factory = new ScriptEngineManager();
        ScriptEngine engine = factory.getEngineByName("JavaScript");
        engine.put("SOURCE", origSource);
        // luaparse is evaluated before luamin so that luamin can find the parser; the minified
        // text then overwrites SOURCE and is read back below.
        engine.eval(LUAPARSE_JS);
        engine.eval(LUAMIN_JS);
        engine.eval("SOURCE = luamin.minify(SOURCE)");

        // The header is written once, unminified, ahead of the whole minified file, so its
        // comments survive minification.
        header.append(engine.get("SOURCE").toString());
        return header.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    public static EncodedEntry encode(String prefix, File file) throws IOException {
        try {
            byte[] source = readFile(file);
            // Only .lua files are minified; for other files minimizedSize ends up equal to
            // sourceSize.
            byte[] minimized = file.getName().endsWith(".lua")? minimize(source): source;

            try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // The inner try closes the gzip stream, which writes its trailer, before
                // toByteArray reads the buffer; reading earlier would give truncated data.
                try (GZIPOutputStream gzos = new GZIPOutputStream(baos)) {
                    gzos.write(minimized);
                }
                byte[] bytes = baos.toByteArray();

                return new EncodedEntry(source.length, minimized.length, bytes.length,
                        prefix + file.getName(),
                        Base64.getEncoder().encodeToString(bytes));
            }
        } catch (ScriptException ex) {
            // Wrapping keeps encodeDir callers to a single IOException and names the relative path
            // that failed.
            throw new IOException("Error minimizing " + prefix + file.getName(), ex);
        }
    }

    /**
     * Sizes are byte counts: raw file, after minifying, and gzip output before Base64; content is
     * the Base64 text, about four thirds of compressedSize.
     */
    public final static class EncodedEntry {
        public final int sourceSize;
        public final int minimizedSize;
        public final int compressedSize;
        public final String fname;
        public final String content;

        public EncodedEntry(int sourceSize, int minimizedSize, int compressedSize, String fname, String content) {
            this.sourceSize = sourceSize;
            this.minimizedSize = minimizedSize;
            this.compressedSize = compressedSize;
            this.fname = fname;
            this.content = content;
        }
    }

    public static void main(String[] args) {
        try {
            List<EncodedEntry> result = encodeDir(new File(args[0]));
            System.out.println("**********");
            System.out.println(result.size()  + " files.");
            int totalSrcSize = result.stream().mapToInt(r -> r.sourceSize).sum();
            int totalMinSize = result.stream().mapToInt(r -> r.minimizedSize).sum();
            int totalDstSize = result.stream().mapToInt(r -> r.compressedSize).sum();
            // Integer percentages are truncated: 1000 source bytes compressed to 280 gives
            // 100*280/1000 = 28, so 72%.
            int totalRatio = 100 - (100 *totalDstSize / totalSrcSize);
            int minifyRatio = 100 - (100 *totalMinSize / totalSrcSize);
            System.out.println("minify ratio: " + minifyRatio + "% (" + totalMinSize + " from " + totalSrcSize + " bytes)");
            System.out.println("compression ratio: " + totalRatio + "% (" + totalDstSize + " from " + totalSrcSize + " bytes)");

            StringBuffer buffer = new StringBuffer(readResource("/eu/jalmeza/xwos/tools/luapkg/extract.lua"));
            buffer.append("install({");
            boolean first = true;
            for (EncodedEntry e : result) {
                if(first) {
                    first = false;
                } else {
                    buffer.append(",");
                }
                // Each entry becomes {"path","base64"}; Base64 text contains no quotes or
                // backslashes, so the content needs no escaping inside the Lua string.
                buffer.append("{\"").append(e.fname).append("\",\"").append(e.content).append("\"}");
            }
            buffer.append("})\nreturn nil");

            File target = new File(args[1]);
            try(FileOutputStream fos = new FileOutputStream(target)) {
                fos.write(buffer.toString().getBytes(StandardCharsets.ISO_8859_1));
                fos.flush();
            }
        } catch(Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }
}
