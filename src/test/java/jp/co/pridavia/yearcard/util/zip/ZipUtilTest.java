/*
 * Tests ZipUtil.extractZip against archives built in memory. With a null resolver, entries keep
 * their relative paths under the target folder, and an entry whose path points out of it is not
 * written. With a resolver, the resolver is given each entry and its result sets where the entry
 * goes.
 */
package jp.co.pridavia.yearcard.util.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Arguments alternate entry name and UTF-8 text, so an odd count throws at the missing text.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void extractsNestedEntriesAndSkipsEntriesLeavingTheFolder() throws Exception {
        File out = temp.newFolder("out");
        // "../escaped.txt" would resolve to the temporary root, which is the parent of out; the
        // test checks that nothing appears there.
        ZipUtil.extractZip(new ByteArrayInputStream(zip(
                "TemplateBase_1/TemplateBase_1.json", "{\"id\":1}",
                "../escaped.txt", "outside")), out.getPath(), null);

        assertEquals("{\"id\":1}", new String(Files.readAllBytes(
                new File(out, "TemplateBase_1/TemplateBase_1.json").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(temp.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void resolverChoosesWhereEachEntryGoes() throws Exception {
        File out = temp.newFolder("flat");
        // The entry sits under a/b/, yet the test expects it read back directly as out/font.ttf.
        ZipUtil.extractZip(new ByteArrayInputStream(zip("a/b/font.ttf", "font")), out.getPath(),
                entry -> new File(out, entry.getName()).getPath());

        assertEquals("font", new String(Files.readAllBytes(new File(out, "font.ttf").toPath()),
                StandardCharsets.UTF_8));
    }
}
