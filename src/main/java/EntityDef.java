/*
 * Reads entity definitions from /entities.db into the static defs array, and looks them up by
 * linear scan that returns the first match or null. The record stream starts with a two-byte
 * count. Each entry then has 8 bytes holding typeId, kind, subKind and value, plus a 16-byte label
 * only when no label array was read first. load must run before either lookup, because defs starts
 * null.
 */
import java.io.IOException;
import java.io.InputStream;

public final class EntityDef {

    public short typeId;
    public byte kind;
    public byte subKind;
    public StringBuffer label;
    public int value;
    public static long memoryUsed = 0L;
    public static EntityDef[] defs;

    /**
     * Both bytes must match, so with duplicate pairs the lowest index wins.
     */
    public static final EntityDef findByKind(byte k, byte sk) {
        int count = defs.length;
        for (int i = 0; i < count; i++) {
            if (defs[i].kind == k && defs[i].subKind == sk) {
                return defs[i];
            }
        }
        return null;
    }

    public static final void load() throws IOException {
        System.out.print("EntityDef:startup\n");
        // memoryUsed starts as free memory and has the free memory after loading subtracted,
        // leaving roughly what the table cost.
        memoryUsed = DoomRPG.runtime.freeMemory();
        InputStream is = ResourceStrings.openResource("/entities.db");
        // When this string resource opens, labels are taken from it by entry index, and the record
        // stream then carries no label field.
        StringBuffer[] labels = is != null ? ResourceStrings.readStringBufferArray(is) : null;
        is = Renderer.selfClass.getResourceAsStream("/entities.db");
        byte[] buf = new byte[16];
        Renderer.readFully(is, buf, 2);
        short count = DoomCanvas.readShort(buf, 0);
        defs = new EntityDef[count];
        for (short i = 0; i < count; ++i) {
            EntityDef def = defs[i] = new EntityDef();
            Renderer.readFully(is, buf, 8);
            def.typeId = DoomCanvas.readShort(buf, 0);
            def.kind = buf[2];
            def.subKind = buf[3];
            def.value = DoomCanvas.readInt(buf, 4);
            if (labels != null) {
                def.label = labels[i];
            } else {
                // Reads exactly 16 bytes and keeps characters up to the first zero, so a
                // 16-character name needs no terminator.
                Renderer.readFully(is, buf, 16);
                def.label = new StringBuffer(16);
                int k = 0;
                while (k < 16 && buf[k] != 0) {
                    def.label.append((char) buf[k]);
                    ++k;
                }
            }
        }
        is.close();
        memoryUsed -= DoomRPG.runtime.freeMemory();
    }

    /**
     * The int id is compared with the short typeId after widening.
     */
    public static final EntityDef findById(int id) {
        int count = defs.length;
        for (int i = 0; i < count; i++) {
            if (defs[i].typeId == id) {
                return defs[i];
            }
        }
        return null;
    }
}
