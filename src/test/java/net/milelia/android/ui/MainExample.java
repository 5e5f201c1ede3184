package net.milelia.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's example: the stub API and probe echoes come up, the main screen starts as the
 * system would start it, the user signs in, and what the screen shows is printed and saved as
 * target/main-screen.png. Run: mvn test -Dtest=MainExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainExample extends MainTestBase {
    @Test
    public void signInAndShowServers() throws Exception {
        signedIn();
        View root = activity.binding.rootView;
        System.out.println("--- main screen ---\n" + visibleTexts(root));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "main-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
