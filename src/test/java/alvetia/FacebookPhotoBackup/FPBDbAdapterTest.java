/*
 * Checks FPBDbAdapter's settings and photo records against the database of a fresh Robolectric
 * application, which is opened before each test and closed after it.
 */
package alvetia.FacebookPhotoBackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FPBDbAdapterTest {

    private FPBDbAdapter db;

    @Before
    public void open() {
        db = new FPBDbAdapter(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void settingsReadEmptyUntilInsertedThenUpdateInPlace() {
        assertEquals("empty", db.getSetting("folder_id"));
        // InsertOrUpdate answers false when it adds a new row and true when it updates an existing
        // one, as these two calls on the same name show.
        assertFalse(db.InsertOrUpdate("folder_id", "2001"));
        assertEquals("2001", db.getSetting("folder_id"));
        assertTrue(db.InsertOrUpdate("folder_id", "2002"));
        assertEquals("2002", db.getSetting("folder_id"));
        // Once deleted, the name reads as "empty" again, just as it did before it was ever
        // inserted.
        assertTrue(db.deleteNote("folder_id"));
        assertEquals("empty", db.getSetting("folder_id"));
    }

    @Test
    public void photoRecordsAnswerTheirFlagAndTheLastUri() {
        // An unknown photo id reads as 0 from searchUri. Because of that, a missing record cannot
        // be told apart from one stored with flag 0, as id 9 shows below.
        assertEquals(0, db.searchUri(7));
        assertEquals(0, db.findLastUpdateUri());
        db.addedphoto(7, 1);
        db.addedphoto(9, 0);
        assertEquals(1, db.searchUri(7));
        assertEquals(0, db.searchUri(9));
        assertEquals(0, db.searchUri(8));
        // 9 is both the later-added id and the larger one, so this check does not tell which of
        // the two findLastUpdateUri goes by.
        assertEquals(9, db.findLastUpdateUri());
    }
}
