/*
 * Checks the storage info screen against file systems faked with ShadowStatFs. Sizes are
 * registered per path before launch, the screen is opened from the main menu, and each block's
 * label, progress bar, size line and mount path are read back through the text and bar helpers.
 */
package com.norsavo.Link2SD;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Storage info, opened from the main screen's options menu. */
public class MenuStorageTest extends AppTestBase {

    private static String text(StorageInfo screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int bar(StorageInfo screen, int id) {
        return ((ProgressBar) screen.findViewById(id)).getProgress();
    }

    @Test
    public void storageBlocksShowFileSystemSizes() throws Exception {
        // 4096-byte blocks: phone 1000 blocks with 250 free, system 2000 with 1000 free, SD card
        // 4000 with 3000 free; the cache file system reports nothing.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250);
        // The arguments are total, free and available blocks; system has half of its 2000 blocks
        // free, so it shows 50% free and a bar of 50.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 2000, 1000, 1000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4000, 3000, 3000);
        Link2SD main = launch();

        shadowOf(main).clickMenuItem(R.id.miaposi_storage);
        StorageInfo screen = Robolectric.buildActivity(StorageInfo.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits until the cache mount text is filled before anything is read; the assertions
        // expect the other blocks to be done by then.
        settle(() -> text(screen, R.id.miaposi_textMountCache).length() > 0);

        // The free percent is free over total, 250 of 1000 = 25%, while the bar shows the used
        // share, 75.
        assertEquals("Internal (25% Free)", text(screen, R.id.miaposi_textPhone));
        assertEquals(75, bar(screen, R.id.miaposi_ProgressBarPhone));
        // Sizes use 1,000,000-byte megabytes: 1000 × 4096 = 4,096,000 bytes gives 4.10 MB, the 750
        // used blocks 3.07 MB and the 250 free ones 1.02 MB.
        assertEquals("Total: 4.10 MB Used: 3.07 MB Free: 1.02 MB", text(screen, R.id.miaposi_textPhoneStorage));
        assertEquals("/data", text(screen, R.id.miaposi_textMountData));

        // 3000 of 4000 blocks free gives 75% free and a bar of 25.
        assertEquals("SD card (75% Free)", text(screen, R.id.miaposi_textSDCard));
        assertEquals(25, bar(screen, R.id.miaposi_ProgressBarSDCard));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), text(screen, R.id.miaposi_textMountSD));

        assertEquals("System (50% Free)", text(screen, R.id.miaposi_textSystem));
        assertEquals(50, bar(screen, R.id.miaposi_ProgressBarSystem));
        assertEquals("/system", text(screen, R.id.miaposi_textMountSystem));

        // No second partition is found (its mounts path is hidden); an empty file system shows no sizes.
        assertEquals("Not found", text(screen, R.id.miaposi_textSDCardext2Storage));
        assertEquals(0, bar(screen, R.id.miaposi_ProgressBarSDCardext2));
        assertEquals("Cache", text(screen, R.id.miaposi_textCache));
        // No stats were registered for the cache, so its size line stays empty while its label and
        // mount path still show.
        assertEquals("", text(screen, R.id.miaposi_textCacheStorage));
        assertEquals("/cache", text(screen, R.id.miaposi_textMountCache));
    }
}
