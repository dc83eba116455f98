package ir.valleto.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The README's start: the backend stand-in, then KarbaladActivity under Robolectric (its host here)
// against it. Prints the home's texts and saves a picture of it to target/screen.png. The normal
// test run skips this class; run it with: mvn -B -q test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Ui.startBackend();
        try {
            KarbaladActivity app = Ui.start();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            System.out.println(Ui.text(Ui.screen(app)));
            View screen = Ui.screen(app);
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 2200);
            Bitmap picture = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
        } finally {
            Ui.stopBackend();
        }
    }
}
