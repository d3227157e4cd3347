package it.valrador.pizzaboyscpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import documents.LocalDocumentsProvider;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    private MainActivity addFolder(File folder) {
        MainActivity activity = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        shadowOf(activity).clickMenuItem(R.id.menu_add_rom_folder);
        pick(activity, LocalDocumentsProvider.treeUri(folder));
        return activity;
    }

    private static RecyclerView grid(MainActivity activity) {
        RecyclerView rv = activity.findViewById(R.id.rvRoms);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    @Test
    public void startShowsEmptyGrid() {
        MainActivity activity = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(() -> grid(activity).getAdapter() != null);
        assertEquals(0, grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void addedFolderFillsGridAndOpensRom() throws Exception {
        File roms = temp.newFolder("roms");
        write(new File(roms, "sonic.md"), "sonic");
        write(new File(roms, "notes.txt"), "ignored");
        MainActivity activity = addFolder(roms);
        waitFor(() -> grid(activity).getAdapter() != null && grid(activity).getAdapter().getItemCount() == 1);
        RecyclerView rv = grid(activity);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(0);
        assertEquals("sonic.md", ((TextView) holder.itemView.findViewById(R.id.tvRomName)).getText().toString());
        holder.itemView.findViewById(R.id.ivBoxart).performClick();
        waitFor(() -> ((TextView) activity.findViewById(R.id.tvLoadedRom)).getText().toString().equals("sonic.md"));
    }
}
