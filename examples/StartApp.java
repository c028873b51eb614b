/*
 * A start-up check that runs the app under Robolectric against the stub server and captures what
 * the first screen shows. It prints the stub server's base URL, launches MainActivity, and waits
 * for SelectRestaurantFragment and then for its rows. Once they are there, it prints the window
 * title and every text in the window, and renders the decor view into target/start.png.
 */
import android.graphics.Bitmap;
import android.view.View;

import com.jalnetro.jalnetro.AppTestSupport;
import com.jalnetro.jalnetro.activity.MainActivity;
import com.jalnetro.jalnetro.fragment.SelectRestaurantFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: the stub server on 127.0.0.1, MainActivity launched under Robolectric, the start-up
 * requests run; prints the shown screen's title and texts and saves target/start.png.
 * Run with: mvn -q test -Dtest=StartApp -Dtest.redirect=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("Stub server: " + AppTestSupport.server().getBaseUrl());
        MainActivity activity = AppTestSupport.launch(null);
        SelectRestaurantFragment screen = AppTestSupport.waitForScreen(activity, SelectRestaurantFragment.class);
        // This wait needs more than one text under the fragment's view before it passes, with
        // 20000 as the limit.
        AppTestSupport.waitFor("the restaurant rows", 20000, () ->
                AppTestSupport.texts(screen.getView()).size() > 1);
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        for (String text : AppTestSupport.texts(root)) {
            System.out.println("  " + text);
        }
        // The root must already have a size, because Bitmap.createBitmap rejects a width or height
        // of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }
}
