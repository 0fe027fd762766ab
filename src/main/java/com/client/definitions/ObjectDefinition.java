package com.client.definitions;

import com.client.Buffer;
import com.client.FileArchive;

/** An object, read from loc.dat and loc.idx of the config archive, laid out as the item files. */
public final class ObjectDefinition {
    public static int totalObjects;
    private static byte[] data;
    private static int[] offsets;

    public String name;
    public String[] actions;
    public int sizeX = 1, sizeY = 1, minimapFunction = -1, mapscene = -1, varbitID = -1, varpID = -1, animation = -1;
    private int scaleX = 128, scaleY = 128, scaleZ = 128, translateX, translateY, translateZ;
    public int[] objectModels, configs;
    private int[] objectTypes, recolorToFind, recolorToReplace;
    private short[] textureFind, textureReplace;
    private boolean inverted, removeClipping;
    public boolean interactType = true, isInteractive, contouredGround;

    public static void init(FileArchive config) {
        data = config.readFile("loc.dat");
        offsets = ItemDefinition.offsets(config.readFile("loc.idx"));
        totalObjects = offsets.length;
    }

    /** An id past the table gives the defaults. */
    public static ObjectDefinition lookup(int id) {
        ObjectDefinition object = new ObjectDefinition();
        if (id < totalObjects) object.decode(new Buffer(data, offsets[id]));
        return object;
    }

    /**
     * Reads opcodes up to 0; an opcode not listed ends the record too. Without opcode 19 the object
     * is interactive when its first model is of type 10 (or it has no types), or when it has
     * actions.
     */
    private void decode(Buffer in) {
        int interactive = -1;
        record:
        for (;;) {
            int op = in.u8();
            switch (op) {
                case 1 -> {
                    objectModels = new int[in.u8()];
                    objectTypes = new int[objectModels.length];
                    for (int i = 0; i < objectModels.length; i++) {
                        objectModels[i] = in.u16();
                        objectTypes[i] = in.u8();
                    }
                }
                case 2 -> name = in.str();
                case 3 -> in.str();
                case 5 -> {
                    objectModels = new int[in.u8()];
                    objectTypes = null;
                    for (int i = 0; i < objectModels.length; i++) objectModels[i] = in.u16();
                }
                case 14 -> sizeX = in.u8();
                case 15 -> sizeY = in.u8();
                case 17 -> interactType = false;
                case 18, 22, 23, 64, 73 -> { }
                case 19 -> interactive = in.u8();
                case 21 -> contouredGround = true;
                case 24 -> animation = orNone(in.u16());
                case 28, 29, 39, 69, 75 -> in.pos++; // kept by no field
                case 30, 31, 32, 33, 34 -> {
                    if (actions == null) actions = new String[5];
                    String action = in.str();
                    actions[op - 30] = action.equals("hidden") ? null : action;
                }
                case 40 -> {
                    int[][] colours = ItemDefinition.pairs(in);
                    recolorToFind = colours[0];
                    recolorToReplace = colours[1];
                }
                case 41 -> {
                    textureFind = new short[in.u8()];
                    textureReplace = new short[textureFind.length];
                    for (int i = 0; i < textureFind.length; i++) {
                        textureFind[i] = (short) in.u16();
                        textureReplace[i] = (short) in.u16();
                    }
                }
                case 60 -> minimapFunction = in.u16();
                case 62 -> inverted = true;
                case 65 -> scaleX = in.u16();
                case 66 -> scaleY = in.u16();
                case 67 -> scaleZ = in.u16();
                case 68 -> mapscene = in.u16();
                case 70 -> translateX = in.s16();
                case 71 -> translateY = in.s16();
                case 72 -> translateZ = in.s16();
                case 74 -> removeClipping = true;
                case 77 -> {
                    varbitID = orNone(in.u16());
                    varpID = orNone(in.u16());
                    configs = new int[in.u8() + 1];
                    for (int i = 0; i < configs.length; i++) configs[i] = orNone(in.u16());
                }
                default -> { break record; }
            }
        }
        boolean modelled = objectModels != null && objectModels.length > 0 && (objectTypes == null || objectTypes[0] == 10);
        isInteractive = interactive == -1 ? modelled || actions != null : interactive == 1;
    }

    /** 65535 stands for none: -1. */
    private static int orNone(int value) {
        return value == 65535 ? -1 : value;
    }
}
