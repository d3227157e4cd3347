/*
 * Feeds a RecyclerView with ROM tiles that show boxart, a name and a favourite star. The caller's
 * full list is kept, and filter() rebuilds a separate list of visible items from it. setShowStyle
 * and setTextFilter each store their value and then re-run filter(), which refreshes the view.
 * Each bound tile gets three handlers: a click that hands the ROM to the listener, a long press
 * that opens a menu to pin a launcher shortcut or pick custom boxart, and a star tap that toggles
 * the favourite and saves it through ScopedStorageDB.
 */
package it.valrador.pizzaboyscpro;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import it.valrador.pizzaboyscpro.db.ScopedStorageDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewRomsPickerAdapter extends RecyclerView.Adapter<NewRomsPickerAdapter.ViewHolder> {
    private static final String TAG = "NewRomsPickerAdapter";
    private final float romIconSize;
    private final Activity activity;
    private final List<RomItem> listRomItem;
    private final OnItemClickListener onItemClickListener;
    /**
     * Starts as the same object as listRomItem, so until a setter runs, every item shows in the
     * caller's order. filter() then replaces it with a new list.
     */
    private List<RomItem> listFilteredRomItem;
    private ShowStyle showStyle;
    /**
     * Matched as a substring of each lowercased ROM name, and the filter itself is used as given.
     * The empty string matches every name.
     */
    private String textFilter = "";
    ScopedStorageDB scopedStorageDB;

    public NewRomsPickerAdapter(Activity activity, List<RomItem> listRomItem, OnItemClickListener onItemClickListener, float romIconSize) {
        this.listRomItem = listRomItem;
        this.listFilteredRomItem = listRomItem;
        this.onItemClickListener = onItemClickListener;
        this.romIconSize = romIconSize;
        this.scopedStorageDB = new ScopedStorageDB(activity);
        this.activity = activity;
    }

    /**
     * Sorts the caller's list in place, so the caller sees the new order too. Recents puts the
     * largest access timestamp first. Any other style, including a null one before setShowStyle
     * runs, sorts by name ignoring case.
     */
    private void filter() {
        listFilteredRomItem = new ArrayList<>();

        if (showStyle == ShowStyle.Recents) {
            Collections.sort(listRomItem, new Comparator<RomItem>() {
                @Override
                public int compare(RomItem o1, RomItem o2) {
                    return Long.compare(o2.getLastAccessTS(), o1.getLastAccessTS());
                }
            });
        } else {
            Collections.sort(listRomItem, new Comparator<RomItem>() {
                @Override
                public int compare(RomItem o1, RomItem o2) {
                    return o1.getRomName().toLowerCase().compareTo(o2.getRomName().toLowerCase());
                }
            });
        }

        // Counts items that pass the style checks, whether or not the text matched. Recents
        // therefore stops after its 10 newest entries and only then applies the text filter.
        // Example: with 15 recents and a filter matching ranks 3 and 12, only rank 3 is shown.
        int cnt = 0;
        for (RomItem r : listRomItem) {
            // A zero access timestamp is skipped, so a ROM with no recorded access never appears
            // under Recents.
            if (showStyle == ShowStyle.Recents && r.getLastAccessTS() == 0) {
                continue;
            }
            if (showStyle == ShowStyle.Favourites && !r.isFavourite()) {
                continue;
            }

            if (r.getRomName().toLowerCase().contains(textFilter)) {
                listFilteredRomItem.add(r);
            }

            cnt++;
            if (cnt == 10 && showStyle == ShowStyle.Recents) {
                break;
            }
        }
        // The whole visible list was replaced, so a full refresh is used rather than per-item
        // notifications.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return listFilteredRomItem.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        viewHolder.getTvRomName().setText(listFilteredRomItem.get(position).getRomName());
        ViewGroup.LayoutParams layoutParams = viewHolder.getTvRomName().getLayoutParams();
        // The name is 50 pixels narrower than the tile. Example: a romIconSize of 300 gives a
        // width of 250.
        layoutParams.width = (int) (romIconSize - 50);
        viewHolder.getTvRomName().setLayoutParams(layoutParams);

        if (listFilteredRomItem.get(position).isFavourite()) {
            viewHolder.getIvFavourite().setImageResource(R.drawable.favourite_selected);
        } else {
            viewHolder.getIvFavourite().setImageResource(R.drawable.favourite_not_selected);
        }

        viewHolder.getIvBoxart().setImageBitmap(listFilteredRomItem.get(position).getIcon());
        viewHolder.getIvBoxart().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, because
                // the holder can be rebound or moved after binding.
                onItemClickListener.onItemClick(listFilteredRomItem.get(viewHolder.getAdapterPosition()));
            }
        });
        ViewGroup.LayoutParams params = viewHolder.getIvBoxart().getLayoutParams();
        params.width = (int) romIconSize;
        params.height = (int) romIconSize;

        viewHolder.getIvBoxart().setLayoutParams(params);
        viewHolder.getIvBoxart().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                PopupMenu popupMenu = new PopupMenu(activity, view);
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                Menu menu = popupMenu.getMenu();
                menuInflater.inflate(R.menu.option_long_press_file_dialog, menu);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                // The change-icon entry shows only when the "download_boxart" preference is true,
                // and it defaults to false.
                boolean downloadBoxart = sharedPreferences.getBoolean("download_boxart", false);

                if (!downloadBoxart) {
                    menu.findItem(R.id.option_change_icon).setVisible(false);
                }

                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    int itemId = menuItem.getItemId();
                    if (itemId == R.id.option_add_shortcut) {
                        RomItem selectedRom = listFilteredRomItem.get(viewHolder.getAdapterPosition());
                        Intent shotcutIntent = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage("it.valrador.pizzaboyscpro");
                        shotcutIntent.putExtra("rom_uri", selectedRom.getUri());
                        Bitmap bitmapIcon = selectedRom.getIcon();
                        // Shrinks the icon to fit 256x256 and keeps its aspect ratio, with integer
                        // division truncating. Example: 512x384 becomes 256x192, and the height
                        // check then does nothing. A 300x600 icon skips this step and becomes
                        // 128x256 in the next one.
                        if (bitmapIcon.getWidth() > 256) {
                            bitmapIcon = Bitmap.createScaledBitmap(bitmapIcon, 256, (256 * bitmapIcon.getHeight()) / bitmapIcon.getWidth(), false);
                        }
                        if (bitmapIcon.getHeight() > 256) {
                            bitmapIcon = Bitmap.createScaledBitmap(bitmapIcon, (256 * bitmapIcon.getWidth()) / bitmapIcon.getHeight(), 256, false);
                        }
                        IconCompat icon = IconCompat.createWithBitmap(bitmapIcon);
                        // The ROM URI serves as both the shortcut ID and the "rom_uri" extra on
                        // the app's launch intent.
                        ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(activity.getBaseContext(), selectedRom.getUri()).setShortLabel(selectedRom.getRomName()).setLongLabel(selectedRom.getRomName()).setIcon(icon).setIntent(shotcutIntent).build();
                        // Publishes a dynamic shortcut first. A pin request is made only if the
                        // launcher supports pinning.
                        ShortcutManagerCompat.pushDynamicShortcut(activity.getBaseContext(), shortcutInfo);
                        if (ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
                            Intent pinnedShortcutCallbackIntent = ShortcutManagerCompat.createShortcutResultIntent(activity.getBaseContext(), shortcutInfo);
                            // The callback intent comes from createShortcutResultIntent. It is
                            // wrapped as an immutable broadcast with request code 999.
                            PendingIntent successCallback = PendingIntent.getBroadcast(activity, /* request code */ 999, pinnedShortcutCallbackIntent, /* flags */ PendingIntent.FLAG_IMMUTABLE);
                            ShortcutManagerCompat.requestPinShortcut(activity.getBaseContext(), shortcutInfo, successCallback.getIntentSender());
                        }
                    } else if (itemId == R.id.option_change_icon) {
                        RomItem selectedRom = listFilteredRomItem.get(viewHolder.getAdapterPosition());
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.putExtra(Intent.EXTRA_TITLE, "Set custom boxart");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        ((MainActivity) activity).boxartRom = Long.toString(selectedRom.getCrc32());
                        activity.startActivityForResult(intent, MainActivity.REQUEST_BOXART_GRID);
                    }

                    // Every menu click is reported as handled, including ids matched by neither
                    // branch.
                    return true;
                });
                popupMenu.show();
                return true;
            }
        });
        viewHolder.getIvFavourite().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RomItem clickedObj = listFilteredRomItem.get(viewHolder.getAdapterPosition());
                // Flips the flag on the shared RomItem and swaps the icon directly, without
                // notifying the adapter. It then saves the new state under the item's id.
                clickedObj.setFavourite(!clickedObj.isFavourite());
                ((ImageView) v).setImageResource(clickedObj.isFavourite() ? R.drawable.favourite_selected : R.drawable.favourite_not_selected);
                scopedStorageDB.updateRomFileFavourite(clickedObj.getId(), clickedObj.isFavourite());
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.new_roms_picker_item, viewGroup, false);
        return new ViewHolder(view);
    }

    public void setShowStyle(ShowStyle showStyle) {
        this.showStyle = showStyle;
        filter();
    }

    public void setTextFilter(String textFilter) {
        this.textFilter = textFilter;
        filter();
    }

    public interface OnItemClickListener {
        void onItemClick(RomItem item);
    }

    public enum Width {
        Large,
        Small
    }

    public enum ShowStyle {
        All,
        Favourites,
        Recents
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvRomName;
        private final ImageView ivBoxart;
        private final ImageView ivFavourite;

        public ViewHolder(View view) {
            super(view);

            tvRomName = view.findViewById(R.id.tvRomName);
            tvRomName.setSelected(true);
            ivBoxart = view.findViewById(R.id.ivBoxart);
            ivFavourite = view.findViewById(R.id.ivFavourite);
        }

        public ImageView getIvBoxart() {
            return ivBoxart;
        }

        public ImageView getIvFavourite() {
            return ivFavourite;
        }

        public TextView getTvRomName() {
            return tvRomName;
        }
    }
}
