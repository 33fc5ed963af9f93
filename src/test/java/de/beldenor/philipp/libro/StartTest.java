/*
 * Drives the first start under Robolectric, where no started activity opens by itself, so each hop
 * reads the next started intent and launches it by hand. With storage and camera granted, Splash
 * leads to the course choice, which must list three courses. Picking the second row and pressing
 * the floating button goes back through Splash to the dashboard, which must show Mathe.
 */
package de.beldenor.philipp.libro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void firstStartFetchesTheCoursesAndLeadsFromTheChosenCourseToTheDashboard() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // setup() moves Splash through create, start and resume, so its start work begins here.
        Robolectric.buildActivity(Splash.class).setup();

        Intent next = waitForStartedActivity();
        assertEquals(KursSelection.class.getName(), next.getComponent().getClassName());
        Activity courses = launch(next);
        View root = courses.getWindow().getDecorView();
        waitFor(() -> showsText(root, "Englisch LK") && showsText(root, "Mathe GK") && showsText(root, "Französisch GK"));

        // The second laid-out row is taken to be Mathe; the earlier wait checks only that the
        // three names show, not their order.
        View mathe = courses.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.recyclerView).getChildAt(1);
        mathe.findViewById(R.id.kursbutton).performClick();
        courses.findViewById(R.id.floatingActionButton).performClick();

        next = waitForStartedActivity();
        // A chosen course leads back through Splash before the dashboard, so that extra launch is
        // needed.
        assertEquals(Splash.class.getName(), next.getComponent().getClassName());
        launch(next);
        next = waitForStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        View dashboard = launch(next).getWindow().getDecorView();
        waitFor(() -> showsText(dashboard, "Mathe"));
    }
}
