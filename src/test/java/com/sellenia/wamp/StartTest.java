/*
 * Starts the app from its launcher intent on a 360 by 640 dp xhdpi screen with native graphics,
 * and checks the first screen: the labels of its two buttons, and a welcome carousel whose first
 * page title comes back as it is stepped through. The AppRun rule starts the replacement server
 * and the app's process before the test and ends both after it. The screen's visible texts are
 * printed and its drawn pixels are written to target/start.png for a person to look at.
 */
package com.sellenia.wamp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: the replacement server starts first and the setting points the app at it; Robolectric
 * creates the App from the manifest, then the launcher activity is started as a phone starts it. The
 * test prints the texts the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Rule
    public final AppRun run = new AppRun();

    /**
     * Same walk as AppRun.texts: a hidden or off-screen view hides its whole subtree, and empty
     * texts are left out.
     */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(shownTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    static void savePng(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; xhdpi is twice the dp, so a full-screen
        // decor gives 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A screen has no transparency: what a TextureView leaves open (the video) shows black.
        Bitmap screen = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.BLACK);
        new Canvas(screen).drawBitmap(bitmap, 0, 0, null);
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            // PNG is lossless, so the quality of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static String currentPageTitle(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page in view is the child whose left edge sits at the pager's scroll position;
            // with no such child the result is null.
            if (page.getLeft() == pager.getScrollX()) {
                return ((TextView) page.findViewById(R.id.title)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void aFreshStartShowsTheWelcomeCarouselWithSignUpAndLogIn() throws IOException {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);

        LoginFragmentActivity activity = (LoginFragmentActivity) run.start();

        List<String> texts = shownTexts(activity.getWindow().getDecorView());
        System.out.println("Screen texts: " + texts);
        savePng(activity, "start.png");

        assertEquals(activity.getString(R.string.sign_up),
                ((Button) activity.findViewById(R.id.signupButton)).getText().toString());
        assertEquals(activity.getString(R.string.log_in),
                ((Button) activity.findViewById(R.id.loginButton)).getText().toString());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        String firstTitle = currentPageTitle(pager);
        List<String> titles = new ArrayList<>();
        // Six steps without animation, each settled so that the new page is laid out before its
        // title is read.
        for (int page = 1; page <= 6; page++) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            AppRun.settle();
            titles.add(currentPageTitle(pager));
        }
        System.out.println("Carousel pages: " + firstTitle + " " + titles);
        // The next page must differ from the first, and the first title must come back within the
        // six steps.
        assertNotEquals(firstTitle, titles.get(0));
        assertTrue(titles.contains(firstTitle));
    }
}
