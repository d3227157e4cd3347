package it.valrador.pizzaboyscpro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import documents.LocalDocumentsProvider;

import java.io.File;

/**
 * Starts the app under Robolectric, its host here: MainActivity opens from the launcher intent,
 * adds the folder named by -Drom.folder as a user would (menu, folder pick), and prints the grid.
 * Run: mvn test -Dtest=StartApp -Drom.folder=/path/to/roms
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        LocalDocumentsProvider.register();
        MainActivity activity = TestSupport.start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        RecyclerView grid = activity.findViewById(R.id.rvRoms);
        TestSupport.waitFor(() -> grid.getAdapter() != null);
        RecyclerView.Adapter<?> startAdapter = grid.getAdapter();
        shadowOf(activity).clickMenuItem(R.id.menu_add_rom_folder);
        TestSupport.pick(activity, LocalDocumentsProvider.treeUri(new File(System.getProperty("rom.folder", "."))));
        TestSupport.waitFor(() -> grid.getAdapter() != startAdapter);
        NewRomsPickerAdapter adapter = (NewRomsPickerAdapter) grid.getAdapter();
        System.out.println("ROM grid: " + adapter.getItemCount() + " ROM(s)");
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 100000);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            NewRomsPickerAdapter.ViewHolder holder = (NewRomsPickerAdapter.ViewHolder) grid.findViewHolderForAdapterPosition(i);
            System.out.println("  " + holder.getTvRomName().getText());
        }
    }
}
