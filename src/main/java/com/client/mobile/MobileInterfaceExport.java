/*
 * Reads a desktop client cache and its sprites folder from the first argument and writes a zip at
 * the second argument. The zip holds widget records, raw font files and sprite PNGs, and object,
 * texture, map-marker and HUD files are written beside it. main sets the client statics before
 * anything else, because the sprite, font and widget loaders read them. The widget pass must
 * finish before sprites are written, since the sprite table is filled while records are streamed.
 * Records go through DataOutputStream, so ints are big-endian and strings are modified UTF-8 with
 * a two-byte length, and ints, shorts and nullSafe turn null arrays or strings into a zero length
 * or an empty string.
 */
package com.client.mobile;

import com.client.Client;
import com.client.Configuration;
import com.client.FileArchive;
import com.client.FileStore;
import com.client.IndexedImage;
import com.client.RSFont;
import com.client.Sprite;
import com.client.TextDrawingArea;
import com.client.definitions.ItemDefinition;
import com.client.definitions.ObjectDefinition;
import com.client.definitions.VarBit;
import com.client.graphics.interfaces.RSInterface;
import com.client.graphics.interfaces.impl.JournalButtons;
import com.client.graphics.textures.TextureProvider;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Exports the current desktop widget definitions, fonts and sprites into a compact binary asset,
 * along with object definitions, textures and HUD images.
 */
public final class MobileInterfaceExport {
    public static void main(String[] args) throws Exception {
        // The parent of the output path is where the object, texture, marker and HUD files are
        // also placed.
        Path source = Paths.get(args[0]); Path output = Paths.get(args[1]).toAbsolutePath();
        // Sprite loaders resolve files against this static prefix, so it needs its trailing
        // separator and must be set before the loader calls below.
        Sprite.location = source.resolve("sprites").toString() + File.separator;
        TextDrawingArea[] legacyFonts = new TextDrawingArea[4]; Map<String,byte[]> fontFiles = new LinkedHashMap<>();
        // A Client instance has to exist first, because the fonts assigned and the private
        // map-icon method called later live on it.
        Configuration.developerMode = true; Client.instance = new Client();
        for (int group = 1; group <= 4; group++) {
            // SpriteLoader1 to SpriteLoader4 are found by name and run through their static
            // loadSprites, then each loader's sprites array is copied into the matching
            // Client.cacheSpriteN static.
            Class<?> loader = Class.forName("com.client.graphics.loaders.SpriteLoader"+group); loader.getMethod("loadSprites").invoke(null);
            Client.class.getField("cacheSprite"+group).set(null, loader.getField("sprites").get(null));
        }
        try (RandomAccessFile data = new RandomAccessFile(source.resolve("main_file_cache.dat").toFile(), "r");
             RandomAccessFile index = new RandomAccessFile(source.resolve("main_file_cache.idx0").toFile(), "r")) {
            FileStore store = new FileStore(data, index, 1);
            // Archive 1 of the store supplies the fonts, archive 2 the config, archive 3 the
            // widget data and archive 4 the media images.
            FileArchive fonts = new FileArchive(store.read(1), "title");
            ItemDefinition.init(new FileArchive(store.read(2), "config"));
            String[] names = {"p11_full", "p12_full", "b12_full", "q8_full"};
            TextDrawingArea[] areas = new TextDrawingArea[4]; for (int i = 0; i < 4; i++) {
                // The flag is true only for the fourth font, q8_full, and the same rule is used
                // for the RSFont set below.
                areas[i] = new TextDrawingArea(i == 3, names[i], fonts);
            }
            // These exact objects are kept because widgets are matched to a font index by
            // reference at the font lookup further down.
            legacyFonts = areas;
            for (int i = 0; i < 4; i++) {
                // Font files are renamed by position, so p11_full becomes font0.dat and q8_full
                // becomes font3.dat, and that index is the font number written in widget records.
                fontFiles.put("font" + i + ".dat", fonts.readFile(names[i] + ".dat"));
            }
            fontFiles.put("index.dat", fonts.readFile("index.dat"));
            RSFont[] modern = new RSFont[4]; for (int i = 0; i < 4; i++) modern[i] = new RSFont(i == 3, names[i], fonts);
            Client.instance.newSmallFont = modern[0]; Client.instance.newRegularFont = modern[1];
            Client.instance.newBoldFont = modern[2]; Client.instance.newFancyFont = modern[3];
            // Unpacking needs both font sets and the media archive, so it runs only after all
            // fonts exist and before the cache files are closed.
            RSInterface.unpack(new FileArchive(store.read(3), "interfaces"), areas, new FileArchive(store.read(4), "media"), modern);
        }
        Files.createDirectories(output.getParent());
        // The count is written in the header ahead of the records, so null slots are counted in a
        // first pass and skipped again in the second.
        int widgetCount = 0; for (RSInterface widget : RSInterface.interfaceCache) if (widget != null) widgetCount++;
        // Sprites are keyed by object identity, and the value is a dense index in first-seen
        // order, so one Sprite shared by several widgets becomes a single PNG.
        IdentityHashMap<Sprite,Integer> sprites = new IdentityHashMap<>();
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(output)))) {
            // The header is a fixed magic int followed by the widget count. Each record then
            // follows in cache order with no length prefix, so a reader must parse every field in
            // this order.
            zip.putNextEntry(new ZipEntry("widgets.bin")); DataOutputStream out = new DataOutputStream(zip); out.writeInt(0x5A574435); out.writeInt(widgetCount);
            for (RSInterface w : RSInterface.interfaceCache) { if (w == null) continue;
                out.writeInt(w.id); out.writeInt(w.type); out.writeInt(w.atActionType); out.writeUTF(nullSafe(w.message)); out.writeUTF(nullSafe(w.tooltip));
                out.writeInt(w.width); out.writeInt(w.height); out.writeInt(w.textColor); out.writeBoolean(w.centerText); out.writeBoolean(w.textShadow);
                out.writeBoolean(w.filled); out.writeBoolean(w.isMouseoverTriggered || w.interfaceHidden);
                // Widgets whose font is none of the four loaded areas, including a null font, fall
                // back to font 1.
                int font = 1; for (int i = 0; i < legacyFonts.length; i++) if (w.textDrawingAreas == legacyFonts[i]) { font = i; }
                out.writeInt(font); out.writeInt(w.mediaType); out.writeInt(w.mediaID); out.writeInt(w.modelZoom);
                // For types 9 and 11 the widget's own sprite1 is overwritten by sprite2 when one
                // exists, so the first sprite slot carries sprite2 for them.
                out.writeInt(w.modelRotation1); out.writeInt(w.modelRotation2); if ((w.type == 9 || w.type == 11) && w.sprite2 != null) w.sprite1 = w.sprite2;
                // computeIfAbsent gives a new sprite the current map size as its index, so the
                // first three distinct sprites get 0, 1 and 2 and a repeat keeps its index.
                // Zero-sized sprites are not registered, so they are written as -1 while their
                // draw offsets are still written.
                if (w.sprite1 != null && w.sprite1.myWidth > 0 && w.sprite1.myHeight > 0) sprites.computeIfAbsent(w.sprite1, ignored -> sprites.size());
                out.writeInt(sprites.getOrDefault(w.sprite1, -1)); out.writeInt(w.sprite1 == null ? 0 : w.sprite1.drawOffsetX); out.writeInt(w.sprite1 == null ? 0 : w.sprite1.drawOffsetY);
                out.writeBoolean(JournalButtons.contains(w.id)); out.writeBoolean(JournalButtons.isTab(w.id)); out.writeInt(w.msgX); out.writeInt(w.msgY);
                if (w.sprite2 != null && w.sprite2.myWidth > 0 && w.sprite2.myHeight > 0) sprites.computeIfAbsent(w.sprite2, ignored -> sprites.size());
                out.writeInt(sprites.getOrDefault(w.sprite2, -1)); out.writeInt(w.sprite2 == null ? 0 : w.sprite2.drawOffsetX); out.writeInt(w.sprite2 == null ? 0 : w.sprite2.drawOffsetY);
                out.writeUTF(nullSafe(w.secondaryMessage)); out.writeInt(w.secondaryColor); ints(out,w.conditionTypes); ints(out,w.conditionValues);
                out.writeInt(w.scripts == null ? 0 : w.scripts.length); if (w.scripts != null) for (int[] script : w.scripts) ints(out, script);
                out.writeBoolean(w.ignoreConfigClicking); out.writeBoolean(w.newButtonClicking); out.writeInt(w.invSpritePadX); out.writeInt(w.invSpritePadY); out.writeInt(w.scrollMax);
                // Exactly five action strings are always written, with missing or null slots as
                // empty strings, so readers can use a fixed count.
                for (int i = 0; i < 5; i++) out.writeUTF(w.actions != null && i < w.actions.length && w.actions[i] != null ? w.actions[i] : "");
                out.writeInt(w.children == null ? 0 : w.children.length);
                // childX and childY are read with the same index as children, so both must be at
                // least as long as children.
                if (w.children != null) for (int i = 0; i < w.children.length; i++) { out.writeInt(w.children[i]); out.writeInt(w.childX[i]); out.writeInt(w.childY[i]); }
            }
            // The DataOutputStream is flushed but not closed, because closing it would close the
            // zip before the remaining entries are added.
            out.flush(); zip.closeEntry();
            for (Map.Entry<String,byte[]> fontFile : fontFiles.entrySet()) { zip.putNextEntry(new ZipEntry(fontFile.getKey())); zip.write(fontFile.getValue()); zip.closeEntry(); }
            // The map iterates in identity-hash order and not in index order, which is fine
            // because each PNG is named by its index.
            for (Map.Entry<Sprite,Integer> entry : sprites.entrySet()) { Sprite sprite = entry.getKey(); BufferedImage image = new BufferedImage(sprite.myWidth, sprite.myHeight, BufferedImage.TYPE_INT_ARGB); int[] pixels = sprite.myPixels.clone();
                // Pixels equal to -1, black, or pure magenta become fully transparent, and
                // everything else is made opaque. For example, 0x00FF00FF becomes 0 and 0x00123456
                // becomes 0xFF123456.
                for (int i = 0; i < pixels.length; i++) { int rgb = pixels[i] & 0xFFFFFF; pixels[i] = pixels[i] == -1 || rgb == 0 || rgb == 0xFF00FF ? 0 : 0xFF000000 | rgb; }
                image.setRGB(0,0,sprite.myWidth,sprite.myHeight,pixels,0,sprite.myWidth); zip.putNextEntry(new ZipEntry("sprite" + entry.getValue() + ".png")); ImageIO.write(image,"png",zip); zip.closeEntry(); }
        }
        // Each of these exporters reopens the cache files on its own, and exportHud relies on
        // Client.instance created at the start of main.
        exportObjects(source, output.resolveSibling("valterex-objects.bin")); exportTextures(source, output.resolveSibling("valterex-textures.zip")); exportHud(source, output.resolveSibling("valterex-hud.zip")); System.out.println("Exported " + widgetCount + " desktop widgets."); }
    /**
     * getDeclaredField looks only at the runtime class itself, so a field inherited from a
     * superclass would throw NoSuchFieldException.
     */
    private static Object field(Object source, String name) throws Exception { Field field = source.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(source); }
    /**
     * Each short is widened as unsigned, so -1 is written as 65535.
     */
    private static void shorts(DataOutputStream out, short[] value) throws IOException { out.writeInt(value == null ? 0 : value.length); if (value != null) for (short item : value) out.writeInt(item & 0xFFFF); }
    /**
     * Object definitions are read from the config archive together with VarBit data. Every id
     * below the count is written, with the count being the larger of 53046 and totalObjects, so
     * ids past the real data get whatever lookup returns for them.
     */
    private static void exportObjects(Path source, Path output) throws Exception { try (RandomAccessFile data = new RandomAccessFile(source.resolve("main_file_cache.dat").toFile(), "r"); RandomAccessFile index = new RandomAccessFile(source.resolve("main_file_cache.idx0").toFile(), "r"); DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(output)))) { FileArchive config = new FileArchive(new FileStore(data, index, 1).read(2), "config"); ObjectDefinition.init(config); VarBit.unpackConfig(config); out.writeInt(0x5A4F4232); int definitionCount = Math.max(53046, ObjectDefinition.totalObjects); out.writeInt(definitionCount);
            // When varbitID indexes VarBit.cache, that entry's setting, lowBit and highBit
            // replace varpID and the default range 0 to 31. The reflected fields are unboxed
            // directly, so they must hold non-null values.
            for (int id = 0; id < definitionCount; id++) { ObjectDefinition definition = ObjectDefinition.lookup(id); out.writeUTF(definition.name == null ? "" : definition.name); out.writeInt(definition.sizeX); out.writeInt(definition.sizeY); out.writeInt(definition.minimapFunction); out.writeInt(definition.mapscene); ints(out, definition.objectModels); ints(out,(int[])field(definition,"objectTypes")); for (String name : new String[]{"scaleX","scaleY","scaleZ","translateX","translateY","translateZ"}) out.writeInt((Integer)field(definition,name)); out.writeBoolean((Boolean)field(definition,"inverted")); out.writeBoolean(definition.interactType); out.writeBoolean((Boolean)field(definition,"removeClipping")); out.writeBoolean(definition.isInteractive); out.writeBoolean(definition.contouredGround); ints(out,(int[])field(definition,"recolorToFind")); ints(out,(int[])field(definition,"recolorToReplace")); shorts(out,(short[])field(definition,"textureFind")); shorts(out,(short[])field(definition,"textureReplace")); for(int i=0;i<5;i++) out.writeUTF(definition.actions!=null&&i<definition.actions.length&&definition.actions[i]!=null?definition.actions[i]:""); int varbit=definition.varpID, start=0, end=31; if(definition.varbitID>=0&&definition.varbitID<VarBit.cache.length){VarBit bit=VarBit.cache[definition.varbitID];varbit=bit.setting;start=bit.lowBit;end=bit.highBit;} out.writeInt(varbit); out.writeInt(start); out.writeInt(end); ints(out,definition.configs); out.writeInt(definition.animation); } } }
    /**
     * A null array and an empty array are both written as length 0, so readers cannot tell them
     * apart.
     */
    private static void ints(DataOutputStream out, int[] value) throws IOException { out.writeInt(value == null ? 0 : value.length); if (value != null) for (int item : value) out.writeInt(item); }

    /**
     * Each texture becomes an entry named by its id. The entry holds a 128 int followed by the
     * texture's pixels, and ids with no pixels are skipped.
     */
    private static void exportTextures(Path source, Path output) throws Exception { try (RandomAccessFile data = new RandomAccessFile(source.resolve("main_file_cache.dat").toFile(), "r"); RandomAccessFile index = new RandomAccessFile(source.resolve("main_file_cache.idx0").toFile(), "r"); ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(output))) { FileStore store = new FileStore(data,index,1); TextureProvider textures = new TextureProvider(new FileArchive(store.read(6),"textures"), new FileArchive(store.read(2),"config"), 200, 128); textures.setBrightness(0.8D);
            // A zero pixel stays fully transparent and any other pixel gets full alpha.
            for (int id = 0; id < 200; id++) { int[] pixels = textures.getTexturePixels(id); if (pixels == null) continue; zip.putNextEntry(new ZipEntry(id + ".bin")); DataOutputStream out = new DataOutputStream(zip); out.writeInt(128); for (int pixel : pixels) out.writeInt(pixel == 0 ? 0 : 0xFF000000 | pixel); out.flush(); zip.closeEntry(); } } }


    private static void exportHud(Path source, Path output) throws Exception {
        // getCustomMapIcons is private, so it is called through reflection on the shared client
        // instance.
        Method getMap = Client.class.getDeclaredMethod("getCustomMapIcons"); getMap.setAccessible(true);
        int[][] markers = (int[][])getMap.invoke(Client.instance);
        // Markers are written as a count followed by every value of every marker, with no length
        // per marker, so the reader must know each marker's width.
        try(DataOutputStream out=new DataOutputStream(Files.newOutputStream(output.resolveSibling("valterex-mapmarkers.bin")))){out.writeInt(markers.length); for(int[] marker:markers) for(int value:marker) out.writeInt(value);}
        try(ZipOutputStream zip=new ZipOutputStream(Files.newOutputStream(output)); RandomAccessFile data=new RandomAccessFile(source.resolve("main_file_cache.dat").toFile(),"r"); RandomAccessFile index=new RandomAccessFile(source.resolve("main_file_cache.idx0").toFile(),"r")) {
            FileArchive media=new FileArchive(new FileStore(data,index,1).read(4),"media");
            // Mapscene images are read in id order until the first RuntimeException, which ends
            // the loop. Palette index 0 is transparent, and other indices map to their opaque
            // palette colour.
            for(int id=0;id<188;id++){ IndexedImage image; try{image=new IndexedImage(media,"mapscene",id);}catch(RuntimeException end){break;} BufferedImage rendered=new BufferedImage(image.subWidth,image.subHeight,BufferedImage.TYPE_INT_ARGB); for(int y=0;y<image.subHeight;y++) for(int x=0;x<image.subWidth;x++){int palette=image.palettePixels[y*image.subWidth+x]&0xFF; rendered.setRGB(x,y,palette==0?0:(0xFF00_0000|image.palette[palette]));} zip.putNextEntry(new ZipEntry("mapscene/"+id+".png")); ImageIO.write(rendered,"png",zip); zip.closeEntry();}
            // PNG files from these sprite subfolders are copied byte for byte under the same
            // folder path in the zip, and folders that do not exist are skipped.
            for(String folder:new String[]{"mapfunctions","orbs","player","hitmark","interfaces/prestige/playerstats/skills"}){Path folderPath=source.resolve("sprites").resolve(folder); if(Files.isDirectory(folderPath)) try(Stream<Path> files=Files.list(folderPath)){for(Path file:(Iterable<Path>)files.filter(path->path.toString().endsWith(".png"))::iterator){zip.putNextEntry(new ZipEntry(folder+"/"+file.getFileName())); Files.copy(file,zip); zip.closeEntry();}}}
        }
    }
    private static String nullSafe(String value) { return value == null ? "" : value; }
}
