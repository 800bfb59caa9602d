package eu.jalmeza.xwos.tools.luapkg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MkInstallerTest {

    @Test
    void minimizeKeepsHeaderAndDropsBodyComments() throws Exception {
        String source = "-- Header line\n-- second\nlocal function add(first, second)\n"
                + "  -- a comment\n  return first + second\nend\nprint(add(1, 2))\n";
        assertEquals("-- Header line\n-- second\nlocal function a(b,c)return b+c end;print(a(1,2))",
                new String(MkInstaller.minimize(source.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
    }
}
