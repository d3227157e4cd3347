package it.valrador.pizzaboyscpro;

import android.graphics.Bitmap;

import it.valrador.pizzaboyscpro.db.ScopedStorageDB;

/**
 * A ROM of the grid picker: its stored file row and the icon shown for it.
 */
public class RomItem {
    private final ScopedStorageDB.RomFile romFile;
    private final Bitmap icon;

    public RomItem(ScopedStorageDB.RomFile romFile, Bitmap icon) {
        this.romFile = romFile;
        this.icon = icon;
    }

    public int getId() {
        return romFile.id;
    }

    public String getRomName() {
        return romFile.name;
    }

    public String getUri() {
        return romFile.uri;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public long getCrc32() {
        return romFile.crc32;
    }

    public boolean isFavourite() {
        return romFile.favourite;
    }

    public void setFavourite(boolean favourite) {
        romFile.favourite = favourite;
    }

    public long getLastAccessTS() {
        return romFile.lastAccess;
    }

    public void setLastAccessTS(long lastAccess) {
        romFile.lastAccess = lastAccess;
    }
}
