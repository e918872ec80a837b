/*
 * Tests the home screen's list layout and the Glide options that the manifest supplies, all under
 * Robolectric. homeGrid launches the launcher activity through AppDriver and checks that its list
 * is a DetachingRecyclerView with one row per entry of activity_000_targets. It then lays the list
 * out at a whole multiple of the screen width and returns the grid layout manager, so the column
 * tests can read span counts. The Glide test parses the manifest's modules and applies the single
 * one to a fresh builder.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    private ColumnGridLayoutManager homeGrid(int listWidthScreens) throws Exception {
        Activity home = new AppDriver().launch();
        RecyclerView list = AppDriver.find(home.getWindow().getDecorView(), RecyclerView.class);
        assertTrue(list instanceof DetachingRecyclerView);
        assertEquals(home.getResources().getStringArray(R.array.activity_000_targets).length,
                list.getAdapter().getItemCount());
        // The width is the screen width times the argument, so 2 gives a list twice as wide as the
        // screen.
        int width = ThemeUtils.getScreenWidthPixels(home) * listWidthScreens;
        // The layout pass is what lets the grid manager see the width before any span count is
        // read.
        list.layout(0, 0, width, 400);
        return (ColumnGridLayoutManager) list.getLayoutManager();
    }

    @Test
    public void smallScreenKeepsTheMinimumColumns() throws Exception {
        ColumnGridLayoutManager grid = homeGrid(2);
        // At the default qualifiers the laid-out grid keeps one span, while computeSpanCount(3) is
        // expected to answer 3.
        assertEquals(1, grid.getSpanCount());
        assertEquals(3, grid.computeSpanCount(3));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-mdpi")
    public void largeScreenFitsColumnsToTheScreenWidth() throws Exception {
        ColumnGridLayoutManager grid = homeGrid(2);
        // A list twice the screen's width holds twice the columns of the ideal width.
        assertEquals(6, grid.computeSpanCount(3));
    }

    @Test
    public void glideReadsTheModuleAndItsDecodeFormatFromTheManifest() throws Exception {
        Context context = new AppDriver().app;
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // decodeFormat is read by reflection; setAccessible lets the test read it whatever its
        // access.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
