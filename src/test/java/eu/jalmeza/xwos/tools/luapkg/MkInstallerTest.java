/*
 * Tests MkInstaller end to end: its minimize step on Lua source, and a generated installer.lua
 * that rebuilds a packed folder tree when run with lua5.1. The tests spawn a JVM on the current
 * classpath and a lua5.1 process inside a temporary directory, checking exit codes and file
 * contents. Non-Lua files must come back byte-identical, Lua files as their minimized form, and a
 * hidden folder is left out.
 */
package eu.jalmeza.xwos.tools.luapkg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MkInstallerTest {
    @TempDir
    Path tmp;

    @Test
    void minimizeKeepsHeaderAndDropsBodyComments() throws Exception {
        String source = "-- Header line\n-- second\nlocal function add(first, second)\n"
                + "  -- a comment\n  return first + second\nend\nprint(add(1, 2))\n";
        // The leading comment lines stay as a header, while the body comment and the newlines are
        // removed. Local names are shortened (add, first, second become a, b, c), and a semicolon
        // separates end from the next call.
        assertEquals("-- Header line\n-- second\nlocal function a(b,c)return b+c end;print(a(1,2))",
                new String(MkInstaller.minimize(source.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        // The one-line long comment stays in the header, but the multi-line level-2 long comment
        // and the trailing newline are dropped.
        assertEquals("-- kept\n--[[ closed ]]\nprint(1)", new String(MkInstaller.minimize(
                "-- kept\n--[[ closed ]]\n--[==[\nLicence\n]==]\nprint(1)\n".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void installerRecreatesPackedTree() throws Exception {
        Path src = Files.createDirectories(tmp.resolve("src"));
        Path out = Files.createDirectories(tmp.resolve("out"));
        Files.createDirectories(src.resolve("sub/.hidden"));
        write(src, "a.lua", "-- packed by a test\n-- second line\nlocal value = 40 + 2\nreturn value\n");
        write(src, "sub/b.lua", "local greeting = \"hello\"\nprint(greeting .. \" world\")\n");
        write(src, "sub/.hidden/c.lua", "print(1)\n");
        StringBuilder notes = new StringBuilder();
        // Together with small.txt and the 4096 random bytes from seed 1, this covers long
        // repetitive text, tiny text and reproducible binary content.
        for (int i = 0; i < 300; i++) {
            notes.append("note ").append(i).append(": nothing to add\n");
        }
        write(src, "notes.txt", notes.toString());
        write(src, "small.txt", "hi\n");
        byte[] data = new byte[4096];
        new Random(1).nextBytes(data);
        Files.write(src.resolve("data.bin"), data);

        // The packer runs in tmp with relative paths, so installer.lua lands one level above out,
        // hence ../installer.lua below.
        run(tmp, true, "java", "-cp", System.getProperty("java.class.path"), MkInstaller.class.getName(),
                "src", "installer.lua");
        run(out, true, "lua5.1", "../installer.lua");

        for (String name : new String[] {"notes.txt", "small.txt", "data.bin"}) {
            assertArrayEquals(Files.readAllBytes(src.resolve(name)), Files.readAllBytes(out.resolve(name)), name);
        }
        for (String name : new String[] {"a.lua", "sub/b.lua"}) {
            assertArrayEquals(MkInstaller.minimize(Files.readAllBytes(src.resolve(name))),
                    Files.readAllBytes(out.resolve(name)), name);
        }
        // Same output from both copies shows minimization kept the script's behavior.
        assertEquals(run(src, true, "lua5.1", "sub/b.lua"), run(out, true, "lua5.1", "sub/b.lua"));
        assertFalse(Files.exists(out.resolve("sub/.hidden")));
    }

    @Test
    void emptyFolderFailsWithoutInstaller() throws Exception {
        Files.createDirectories(tmp.resolve("empty"));
        // A folder with nothing to pack must give a nonzero exit.
        run(tmp, false, "java", "-cp", System.getProperty("java.class.path"), MkInstaller.class.getName(),
                "empty", "installer.lua");
        assertFalse(Files.exists(tmp.resolve("installer.lua")));
    }

    private static void write(Path dir, String name, String text) throws Exception {
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String run(Path dir, boolean succeeds, String... command) throws Exception {
        // Stderr is merged so failure text reaches the assertion message, and the output is read
        // fully before waitFor so a full pipe cannot stall the child.
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(succeeds, p.waitFor() == 0, output);
        return output;
    }
}
