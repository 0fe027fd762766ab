/*
 * Writes the exporter cache once, then runs the mobile exporters on it and reads their outputs
 * back field by field. Binary files are read with DataInputStream, so ints are big-endian and
 * strings use readUTF's two-byte length prefix; zips are read into insertion-ordered maps so entry
 * order can be asserted. The item and interface tests call the exporters' main methods in this
 * JVM, while the bare-name test starts each exporter as a child JVM in a subdirectory and only
 * checks exit codes and output files. All three tests depend on the cache and the
 * ItemDispatcher.java file written in writeCache.
 */
package com.client.mobile;

import static org.junit.jupiter.api.Assertions.*;

import com.client.Client;
import com.client.TestCache;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The cache is left in target/sample-cache, where the README's export commands find it. */
class ExportTest {
    /**
     * Relative to the working directory and not a temporary directory, so the cache remains after
     * the run.
     */
    static final Path dir = Path.of("target", "sample-cache");

    /** One text widget, 100, in the interfaces archive. */
    @BeforeAll
    static void writeCache() throws IOException {
        // Widget 100 is a 50x10 type 4 text widget, font 1 with shadow, message "Hello", colour
        // 0xffffff; its leading 100 is the data header.
        TestCache.exporterCache(dir, new TestCache.Out().u16(100).u16(100).u8(4).u8(0).u16(0).u16(50).u16(10).u8(0).u8(0)
                .u8(0).u8(0).u8(0).u8(1).u8(1).str("Hello").str("").i32(0xffffff).i32(0).i32(0).i32(0).bytes());
        // The case labels give the item export two ids, 12345 and 1; 12345 has no cache
        // definition.
        Files.writeString(dir.resolve("ItemDispatcher.java"), "case 12_345: case 1:");
    }

    @Test
    void itemExportWritesDefinitionsAndIcons() throws Exception {
        Path items = dir.resolve("out/items.bin");
        // Arguments: cache directory, output file, dispatcher source.
        MobileItemExport.main(new String[] {dir.toString(), items.toString(), dir.resolve("ItemDispatcher.java").toString()});
        DataInputStream in = new DataInputStream(Files.newInputStream(items));
        // Three records: the two cache items plus 12345 from the dispatcher file.
        assertArrayEquals(new int[] {0x5A495432, 3, 0}, ints(in, 3));
        // Only the inventory option "Wield" appears; the ground option "Take" is not among these
        // strings.
        assertEquals(List.of("Sword", "Wield", "", "", "", ""), utf(in, 6));
        // Male models and offset, female ones, colours, inventory model, xan2d, yan2d, zoom2d.
        assertArrayEquals(new int[] {10, -1, 11, -2, -1, -1, -1, 0, 1, 5, 1, 6, 7, 300, 0, 2000, 1}, ints(in, 17));
        assertEquals("Shield", in.readUTF());
        // Ten bytes skip five empty readUTF strings of two bytes each.
        in.skipNBytes(10 + 4 * 14);
        assertEquals(12345, in.readInt());
        // The dispatcher id without a definition is exported under a placeholder name with the
        // defaults checked below.
        assertEquals("Unknown item", in.readUTF());
        in.skipNBytes(10);
        assertArrayEquals(new int[] {-1, -1, -1, 0, -1, -1, -1, 0, 0, 0, -1, 0, 0, 2000}, ints(in, 14));
        Map<String, byte[]> icons = unzip(dir.resolve("out/valterex-item-icons.zip"));
        assertEquals("[0.png]", icons.keySet().toString());
        // Icons are copied byte for byte from sprites/items.
        assertArrayEquals(Files.readAllBytes(dir.resolve("sprites/items/0.png")), icons.get("0.png"));
    }

    @Test
    void interfaceExportWritesWidgetsFontsObjectsTexturesAndHud() throws Exception {
        MobileInterfaceExport.main(new String[] {dir.toString(), dir.resolve("out/widgets.zip").toString()});
        // Only cache1/0.png exists under sprites/cache1, so one sprite is loaded.
        assertEquals(1, Client.cacheSprite1.length);
        Map<String, byte[]> widgets = unzip(dir.resolve("out/widgets.zip"));
        // The cache's widget, then the panels' 657 in id order; JournalButtons' flags on 38011 and 61222.
        Map<Integer, String> records = new LinkedHashMap<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(widgets.get("widgets.bin")));
        // 658 records: widget 100 from the cache plus the panels' 657.
        assertArrayEquals(new int[] {0x5A574435, 658}, ints(in, 2));
        // Records vary in length, so each is walked by skipping fixed fields and length-prefixed
        // arrays to reach the message and the two flags after it.
        for (int n = 0; n < 658; n++) {
            int id = in.readInt();
            in.skipNBytes(8);
            String message = in.readUTF();
            in.readUTF();
            in.skipNBytes(52);
            records.put(id, message + in.readBoolean() + in.readBoolean());
            in.skipNBytes(20);
            in.readUTF();
            in.skipNBytes(4);
            // Each of the two arrays starts with an int count, then 4 bytes per element.
            for (int array = 0; array < 2; array++) in.skipNBytes(4L * in.readInt());
            // A script count, then each script's own length and 4-byte words.
            for (int script = in.readInt(); script > 0; script--) in.skipNBytes(4L * in.readInt());
            in.skipNBytes(14);
            utf(in, 5);
            // The last section is an int count of 12-byte entries.
            in.skipNBytes(12L * in.readInt());
        }
        // substring(13) drops 38011's 13-character message, keeping only its two flags.
        assertEquals(List.of("Hellofalsefalse", "truetrue", "Closetruefalse"), List.of(records.get(100), records.get(38011).substring(13), records.get(61222)));
        // The map keeps file order, so widget 100 is the first record.
        assertEquals(100, records.keySet().iterator().next());
        for (int root : new int[] {38000, 60950, 61500, 61700, 61200, 61400, 61430, 31000, 61900, 62100}) assertTrue(records.containsKey(root));
        // Each font's images follow the last one's header (1800 bytes) in index.dat.
        for (int i = 0; i < 4; i++) assertEquals(1800 * i, ByteBuffer.wrap(widgets.get("font" + i + ".dat")).getChar());
        // Four font headers of 1800 bytes give 7200.
        assertEquals(7200, widgets.get("index.dat").length);

        in = new DataInputStream(Files.newInputStream(dir.resolve("out/valterex-objects.bin")));
        assertArrayEquals(new int[] {0x5A4F4232, 53046}, ints(in, 2));
        assertEquals("Door", in.readUTF());
        // Size, minimap function, mapscene, models, types, scales and translations.
        assertArrayEquals(new int[] {2, 1, -1, -1, 1, 5, 1, 10, 128, 128, 128, 0, 0, 0}, ints(in, 14));
        // inverted, interactType, removeClipping, isInteractive, contouredGround
        assertArrayEquals(new byte[] {0, 1, 0, 1, 0}, in.readNBytes(5));
        assertArrayEquals(new int[4], ints(in, 4));
        assertEquals(List.of("Open", "", "", "", ""), utf(in, 5));
        // Varbit 0's setting and bits, the configs, the animation.
        assertArrayEquals(new int[] {5, 2, 7, 1, -1, -1}, ints(in, 6));
        assertEquals("", in.readUTF());

        Map<String, byte[]> textures = unzip(dir.resolve("out/valterex-textures.zip"));
        assertEquals("[0.bin]", textures.keySet().toString());
        // 4 + 4 * 128 * 128 = 65540 bytes, although the cache texture is 64 by 64.
        assertEquals(4 + 4 * 128 * 128, textures.get("0.bin").length);
        // The two 1x1 mapscene images and the mapfunctions sprite, in this order; the button image
        // is not included.
        assertEquals("[mapscene/0.png, mapscene/1.png, mapfunctions/0.png]", unzip(dir.resolve("out/valterex-hud.zip")).keySet().toString());
        assertArrayEquals(new byte[4], Files.readAllBytes(dir.resolve("out/valterex-mapmarkers.bin")));
    }

    /** A bare output name is written in the working directory. */
    @Test
    void exportsTakeABareOutputName() throws Exception {
        Path work = Files.createDirectories(dir.resolve("bare")), cache = dir.toAbsolutePath();
        // Child processes use the running JVM and its classpath, so the exporter classes resolve
        // as in this test.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString(), path = System.getProperty("java.class.path");
        // The working directory is the bare subdirectory, so "items.bin" should land there; exit
        // code 0 means the export finished.
        assertEquals(0, new ProcessBuilder(java, "-cp", path, MobileItemExport.class.getName(), cache.toString(), "items.bin", cache.resolve("ItemDispatcher.java").toString()).directory(work.toFile()).inheritIO().start().waitFor());
        assertEquals(0, new ProcessBuilder(java, "-cp", path, MobileInterfaceExport.class.getName(), cache.toString(), "widgets.zip").directory(work.toFile()).inheritIO().start().waitFor());
        // The item icons zip and the map marker file also land in the working directory beside the
        // named outputs.
        for (String name : new String[] {"items.bin", "valterex-item-icons.zip", "widgets.zip", "valterex-mapmarkers.bin"}) assertTrue(Files.exists(work.resolve(name)), name);
    }

    private static int[] ints(DataInputStream in, int count) throws IOException {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = in.readInt();
        return values;
    }

    private static List<String> utf(DataInputStream in, int count) throws IOException {
        String[] values = new String[count];
        for (int i = 0; i < count; i++) values[i] = in.readUTF();
        return List.of(values);
    }

    private static Map<String, byte[]> unzip(Path file) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file))) {
            // Entries go into a LinkedHashMap in zip order, so the key listings above also check
            // order.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.put(entry.getName(), zip.readAllBytes());
        }
        return entries;
    }
}
