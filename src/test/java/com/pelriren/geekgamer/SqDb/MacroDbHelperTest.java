/*
 * Opens the macro database through MacroDbHelper on the test application and checks two table
 * rules. A second macro row with the same values is refused, and event rows tied to a macro can be
 * found again by macro_id.
 */
package com.pelriren.geekgamer.SqDb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MacroDbHelperTest {
    @Test
    public void macroStoreKeepsOneMacroPerNameWithItsEvents() {
        SQLiteDatabase db = new MacroDbHelper(AppHost.app(), "macro.db", null, 1).getWritableDatabase();
        ContentValues macro = new ContentValues();
        macro.put("name", "burst");
        macro.put("time", 120);
        long id = db.insert("macro", null, macro);
        assertTrue(id > 0);
        // SQLiteDatabase.insert reports a failed insert as -1 instead of throwing. Inserting the
        // same name and time again must fail.
        assertEquals(-1, db.insert("macro", null, macro));
        ContentValues event = new ContentValues();
        event.put("macro_id", id);
        event.put("x", 10);
        event.put("y", 20);
        event.put("type", 1);
        // The event insert's own result is not checked; the query below proves the row was stored.
        db.insert("event", null, event);
        try (Cursor c = db.query("event", new String[] {"x", "y"}, "macro_id = ?", new String[] {String.valueOf(id)}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Index 1 is y because the projection is {x, y}, so 20 is expected here.
            assertEquals(20, c.getInt(1));
        }
    }
}
