package it.valrador.pizzaboyscpro;

import android.graphics.Bitmap;

/**
 * One row of the file dialog: the icon, the file name (desc) and the value that opens it (a ROM's
 * URI, or an archive entry's name). The list reads only these and the ROM's CRC32; the other
 * details that the callers give are not kept.
 */
public class RowWithIconItem {
    private Bitmap icon;
    private final String desc;
    private final String value;
    private final long crc32;

    public RowWithIconItem(Bitmap icon, String desc, String info, String value, boolean isRom, boolean favourite, int id, long crc32) {
        this.icon = icon;
        this.desc = desc;
        this.value = value;
        this.crc32 = crc32;
    }

    public RowWithIconItem(Bitmap icon, String desc, String info, String value) {
        this(icon, desc, info, value, false, false, -1, -1);
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public String getDesc() {
        return desc;
    }

    public String getValue() {
        return value;
    }

    public long getCrc32() {
        return crc32;
    }

    /**
     * The list's search box filters on this text.
     */
    @Override
    public String toString() {
        return desc;
    }
}
