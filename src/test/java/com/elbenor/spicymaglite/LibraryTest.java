/*
 * Tests the library screens under Robolectric with issues written by Host.install: the shelf
 * screen lays installed issues out three covers to a shelf and opens one on a cover tap, and the
 * edit screen deletes an issue only after its dialog's positive button. confirmDelete builds the
 * edit screen, checks its first row, presses that row's delete control and the chosen button, then
 * idles the main looper so the dialog's work is done before the assertions.
 */
package com.elbenor.spicymaglite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The shelves of installed issues, and deleting an issue. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Throws ClassCastException if either view is not a ViewGroup.
     */
    private static ViewGroup child(View parent, int index) {
        return (ViewGroup) ((ViewGroup) parent).getChildAt(index);
    }

    @Test
    public void shelvesHoldThreeCoversEachWithTitlesAndOpenIssues() throws Exception {
        ViewLibrary empty = Robolectric.buildActivity(ViewLibrary.class).setup().get();
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.btnEdit).getVisibility());
        // The bookcase holds three shelves both with no issues and, below, with four.
        assertEquals(3, ((ViewGroup) empty.findViewById(R.id.shelfLinearLayout)).getChildCount());

        for (String id : new String[] {"a1", "a2", "a3", "a4"}) {
            Host.install(id, "Title " + id, 2, true);
        }
        ViewLibrary library = Robolectric.buildActivity(ViewLibrary.class).setup().get();
        View bookcase = library.findViewById(R.id.shelfLinearLayout);
        assertEquals(3, ((ViewGroup) bookcase).getChildCount());
        // Four issues fill the first shelf with three and put the fourth alone on the second,
        // leaving the third empty.
        assertEquals(3, child(bookcase, 0).getChildCount());
        assertEquals(1, child(bookcase, 1).getChildCount());
        assertEquals(0, child(bookcase, 2).getChildCount());
        ViewGroup fourth = child(child(bookcase, 1), 0);
        // Each shelf item holds its cover image at index 0 and its title at index 1.
        assertEquals("Title a4", ((TextView) fourth.getChildAt(1)).getText().toString());
        ImageView cover = (ImageView) fourth.getChildAt(0);
        // The shelf shows thumb.png, which Host.pack writes 60 pixels wide, not the 240-wide full
        // cover.
        assertEquals(60, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        // The edit button shows once an issue is installed; it was invisible on the empty library.
        assertEquals(View.VISIBLE, library.findViewById(R.id.btnEdit).getVisibility());

        cover.performClick();
        Intent open = shadowOf(library).getNextStartedActivity();
        assertEquals(".LaunchIssue", open.getComponent().getShortClassName());
        assertEquals("a4", open.getStringExtra("issueId"));
        // A shelf cover opens the issue with showMenu false, so LaunchIssue starts on the cover
        // rather than the contents.
        assertFalse(open.getBooleanExtra("showMenu", true));

        library = Robolectric.buildActivity(ViewLibrary.class).setup().get();
        library.findViewById(R.id.btnEdit).performClick();
        assertEquals(".EditLibrary", MainTest.started(library));
        library = Robolectric.buildActivity(ViewLibrary.class).setup().get();
        library.findViewById(R.id.btnHome).performClick();
        assertEquals(".Main", MainTest.started(library));
    }

    private EditLibrary confirmDelete(int which) {
        EditLibrary edit = Robolectric.buildActivity(EditLibrary.class).setup().get();
        ViewGroup row = child(edit.findViewById(R.id.LinearLayoutEditItems), 0);
        assertEquals("Old issue", ((TextView) row.getChildAt(0)).getText().toString());
        // The second child of a row is its delete control; the dialog it raises decides whether
        // anything is removed.
        row.getChildAt(1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return edit;
    }

    @Test
    public void deleteRemovesRowFilesAndFolderOnlyWhenConfirmed() throws Exception {
        Host.install("old", "Old issue", 3, true);
        File dir = new File(Host.app().getFilesDir(), "old");

        EditLibrary edit = confirmDelete(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling leaves both the database row and the page files.
        assertEquals(1, Host.rows());
        assertTrue(new File(dir, "p3.jpg").isFile());
        edit.findViewById(R.id.btn_back).performClick();
        assertTrue(edit.isFinishing());

        edit = confirmDelete(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, Host.rows());
        // Confirming removes the row and the whole issue folder, then returns to the library.
        assertFalse(dir.exists());
        assertEquals(".ViewLibrary", MainTest.started(edit));
    }

    @Test
    public void deleteOfIssueWithoutManifestRemovesItsRow() throws Exception {
        Host.install("old", "Old issue", 2, true);
        // With the manifest gone, the delete must still remove the row.
        assertTrue(new File(Host.app().getFilesDir(), "old/old.xml").delete());

        EditLibrary edit = confirmDelete(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, Host.rows());
        assertEquals(".ViewLibrary", MainTest.started(edit));
    }

    @Test
    public void deleteLeavesFilesOutsideTheIssueFolder() throws Exception {
        Host.install("old", "Old issue", 2, true);
        File outside = new File(Host.app().getFilesDir(), "keep.png");
        Host.write(outside, Host.png(4, 4, java.awt.Color.GREEN));
        // The added entry points outside the issue folder through ..; deleting must remove the
        // folder but leave that file.
        Host.edit("old", xml -> xml.replace("</issue>", "<htmlimage file=\"../keep.png\"/></issue>"));

        confirmDelete(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, Host.rows());
        assertTrue(outside.isFile());
        assertFalse(new File(Host.app().getFilesDir(), "old").exists());
    }
}
