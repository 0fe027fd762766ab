/*
 * Reads item definitions from the desktop cache named by the first argument and writes one record
 * per item id to the second path, along with an icons zip beside it. The ids are every index below
 * totalItems plus the higher numbers, under 65535, that appear as case labels in the source file
 * named by the third argument. Records go to a temporary file that replaces the output only after
 * writing finishes without error.
 */
package com.client.mobile;

import com.client.FileArchive;
import com.client.FileStore;
import com.client.Sprite;
import com.client.definitions.ItemDefinition;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Exports desktop item definitions, item option tables, and item icons for mobile builds. */
public final class MobileItemExport {
    public static void main(String[] args) throws Exception {
        Path source = Paths.get(args[0]); Path output = Paths.get(args[1]).toAbsolutePath();
        // Sprite lookups resolve against this static prefix, so it carries a trailing separator.
        Sprite.location = source.resolve("sprites").toString() + File.separator;
        try (RandomAccessFile data = new RandomAccessFile(source.resolve("main_file_cache.dat").toFile(), "r");
             RandomAccessFile index = new RandomAccessFile(source.resolve("main_file_cache.idx0").toFile(), "r")) {
            ItemDefinition.init(new FileArchive(new FileStore(data, index, 1).read(2), "mobile-export"));
        }
        SortedSet<Integer> ids = new TreeSet<>(); for (int i = 0; i < ItemDefinition.totalItems; i++) ids.add(i);
        String dispatcher = Files.readString(Paths.get(args[2]));
        // A label such as case 40_000: gives 40000 once underscores are removed. With 30000 items,
        // 40000 is added while 70000 and 12 are not, and the TreeSet drops repeats and keeps ids
        // sorted.
        Matcher matcher = Pattern.compile("case\\s+(\\d[\\d_]*):").matcher(dispatcher); while(matcher.find()) { int id=Integer.parseInt(matcher.group(1).replace("_","")); if(id>=ItemDefinition.totalItems&&id<65535) ids.add(id); }
        // Writing to a .tmp sibling leaves any earlier output in place if the export fails
        // partway. The icons zip is written directly and has no such protection.
        Files.createDirectories(output.getParent()); Path temporary = output.resolveSibling(output.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)));
             ZipOutputStream icons = new ZipOutputStream(Files.newOutputStream(output.resolveSibling("valterex-item-icons.zip")))) {
            // The header is a magic int and the id count, followed by one record per id in
            // ascending order.
            out.writeInt(0x5A495432); out.writeInt(ids.size());
            // A non-null interfaceOptions array must have at least five slots, because indices 0
            // to 4 are read without a length check.
            for (int id : ids) { ItemDefinition item = ItemDefinition.lookup(id); out.writeInt(id); out.writeUTF(item.name == null ? "Unknown item" : item.name); for (int i = 0; i < 5; i++) { String action = item.interfaceOptions == null ? null : item.interfaceOptions[i]; out.writeUTF(action == null ? "" : action); }
                // Only items with customSpritePng get an icon entry. Its bytes are stored
                // unchanged as <id>.png.
                out.writeInt(item.maleModel0); out.writeInt(item.maleModel1); out.writeInt(field(item,"maleModel2")); out.writeInt(field(item,"maleOffset")); out.writeInt(item.femaleModel0); out.writeInt(item.femaleModel1); out.writeInt(field(item,"femaleModel2")); out.writeInt(field(item,"femaleOffset")); array(out,item.originalColours); array(out,item.modifiedColours); out.writeInt(item.inventoryModel); out.writeInt(item.xan2d); out.writeInt(item.yan2d); out.writeInt(item.zoom2d); if (item.customSpritePng != null) { icons.putNextEntry(new ZipEntry(id + ".png")); icons.write(item.customSpritePng); icons.closeEntry(); } }
        }
        Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING); System.out.println("Exported " + ids.size() + " desktop item definitions.");
    }
    /**
     * The private field is read through reflection and converted with Number.intValue, so it must
     * hold a non-null number.
     */
    private static int field(ItemDefinition item,String name) throws Exception { Field field=ItemDefinition.class.getDeclaredField(name); field.setAccessible(true); return ((Number)field.get(item)).intValue(); }
    private static void array(DataOutputStream out,int[] values) throws IOException { out.writeInt(values==null?0:values.length); if(values!=null) for(int value:values) out.writeInt(value); }
}
