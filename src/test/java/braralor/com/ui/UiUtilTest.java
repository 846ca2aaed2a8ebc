/*
 * Exercises UiUtil's static helpers, which are called without a context argument, and
 * ImageRender's tint on Robolectric. The first test checks each helper's visible effect, the
 * second compares rows of the tint colour matrix for chosen hues, and the third checks that Rend
 * draws with that same matrix.
 */
package braralor.com.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import braralor.com.beaconconfig.TestHost;
import braralor.com.utils.Util;

@RunWith(RobolectricTestRunner.class)
public class UiUtilTest {
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void helpersWorkOnTheContextThatAppSet() {
        UiUtil.Toast("Saved", false);
        // The toast appears only once the main looper runs its queued work, so the looper is idled
        // before reading the latest toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // Dp2Px(1) is the pixel count of one dp, the screen density, so ScreenDp must be ScreenPx
        // divided by it, within one for rounding.
        double density = UiUtil.Dp2Px(1);
        assertEquals(UiUtil.ScreenPx().x / density, UiUtil.ScreenDp().x, 1);
        assertEquals(10, UiUtil.Px2Dp(UiUtil.Dp2Px(10)), 1e-9);

        UiUtil.setNumber("prefs", "n", 7);
        UiUtil.setName("prefs", "s", "beacon");
        UiUtil.setLongNum("prefs", "l", 1L << 40);
        UiUtil.setChose("prefs", "b", true);
        assertEquals(7, (int) UiUtil.getNumber("prefs", "n"));
        assertEquals("beacon", UiUtil.getName("prefs", "s"));
        assertEquals(1L << 40, (long) UiUtil.getLongNum("prefs", "l"));
        assertTrue(UiUtil.getChose("prefs", "b"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtil.setupStatusbar(activity, 0xFF35BB48, false);
        // setupStatusbar pads the activity's content view by the status bar height.
        assertEquals(UiUtil.getStatusbarHeight(), activity.findViewById(android.R.id.content).getPaddingTop());

        View v = new View(activity);
        AnimatorSet anim = UiUtil.EasyAnims.Anims(v);
        assertEquals(6, anim.getChildAnimations().size());
        // The default call builds six child animators; a second argument of 0 gives none.
        assertEquals(0, UiUtil.EasyAnims.Anims(v, 0).getChildAnimations().size());
        v.setAlpha(0.5f);
        v.setScaleX(2);
        // A fresh set is built after alpha and scale change; once it has run to its end, the view
        // must be back at those values, 0.5 and 2.
        anim = UiUtil.EasyAnims.Anims(v);
        anim.start();
        anim.end();
        assertEquals(0.5f, v.getAlpha(), 1e-6f);
        assertEquals(2, v.getScaleX(), 1e-6f);

        assertEquals("file:///android_asset/beep.mp3", UiUtil.AssertUri("beep.mp3").toString());
    }

    @Test
    public void tintWrapsAHueThatLandsOnOne() {
        float[] m = new UiUtil.ImageRender().setTint(new Util.UIColor(0.5, 1, 1)).colorMatrix.getArray();
        // Sector 0 at its start: the green row (t) equals the blue row (p).
        assertArrayEquals(Arrays.copyOfRange(m, 10, 15), Arrays.copyOfRange(m, 5, 10), 1e-6f);

        // Hues 0.29 and 0.69 lie equally far from the centre hue, so their grey (p) rows match.
        float[] below = new UiUtil.ImageRender().setTint(new Util.UIColor(0.29, 1, 1)).colorMatrix.getArray();
        float[] above = new UiUtil.ImageRender().setTint(new Util.UIColor(0.69, 1, 1)).colorMatrix.getArray();
        assertArrayEquals(Arrays.copyOfRange(below, 5, 10), Arrays.copyOfRange(above, 10, 15), 1e-4f);
    }

    /**
     * Native graphics mode makes Canvas and Bitmap really draw, so the pixels compared below are
     * computed.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setTintReachesTheBitmapRender() {
        Bitmap src = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        src.setPixel(0, 0, 0xffc86432);
        Bitmap dest = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        UiUtil.ImageRender render = new UiUtil.ImageRender().setTint(new Util.UIColor(0.3, 1, 1)).Rend(dest, src);

        Bitmap expected = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Paint tinted = new Paint();
        tinted.setColorFilter(new ColorMatrixColorFilter(render.colorMatrix));
        // The expected pixel is drawn from the same source through a filter built from
        // render.colorMatrix, so Rend must apply exactly that matrix.
        new Canvas(expected).drawBitmap(src, 0, 0, tinted);
        // Without this check, a Rend that left the pixel unchanged would also pass the comparison.
        assertNotEquals(0xffc86432, expected.getPixel(0, 0));
        assertEquals(expected.getPixel(0, 0), dest.getPixel(0, 0));
    }
}
