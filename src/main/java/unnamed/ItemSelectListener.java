/*
 * Dialog choice handler that passes a value taken from the chosen row of the items array to
 * setSdExtFileSystem.
 */
package unnamed;

import android.content.DialogInterface;

import com.norsavo.Link2SD.Link2SD;

public class ItemSelectListener implements DialogInterface.OnClickListener {
    final Link2SD activity;
    final String[] items;

    
    public ItemSelectListener(Link2SD link2sd, String[] items) {
        this.activity = link2sd;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes items directly, so the array must hold the rows in the same order the
        // dialog lists them.
        Link2SD.setSdExtFileSystem(items[which].indexOf(new String(new char[] {})) < 0 ? items[which]
                : new String(new char[] {}));       
    }
}
