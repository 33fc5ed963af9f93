/*
 * Checks that fetching content for the given course ids fills the cached preference documents.
 */
package de.beldenor.philipp.libro.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.beldenor.philipp.libro.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FetchContentAsyncTest extends AppTest {

    @Test
    public void fillsTheCachedDocumentsWithTheSubscribedCourses() throws Exception {
        FetchContentAsync task = fetchContent("2", "3");

        assertTrue(task.worked);
        // Subjects come only for the requested courses, in the order of their ids.
        JSONArray subjects = new JSONObject(prefs.getString("content", "")).getJSONArray("subjects");
        assertEquals(2, subjects.length());
        assertEquals(2, subjects.getJSONObject(0).getInt("kursID"));
        assertEquals(3, subjects.getJSONObject(1).getInt("kursID"));
        // "kurse" holds 3 entries although 2 courses were requested.
        assertEquals(3, new JSONArray(prefs.getString("kurse", "")).length());
        assertEquals("3", new JSONObject(prefs.getString("tc", "")).getString("version"));
        // The soundboard document must be present and not empty.
        assertTrue(new JSONObject(prefs.getString("soundboard", "")).length() > 0);
    }
}
