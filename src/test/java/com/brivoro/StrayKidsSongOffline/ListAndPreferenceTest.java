/*
 * Tests the list and preference pieces in a Robolectric activity. A RecyclerView is laid out at a
 * fixed 1700-pixel width to check how ColumnGridLayoutManager picks its span count: on first
 * layout, when attached to a list that is already sized, after reattaching, and with column
 * adaptation turned off through a resources override. Other tests check that DetachingRecyclerView
 * lets go of its adapter and children when removed from its parent, that CustomCheckboxPreference
 * makes a single-line title wrap, and that Glide ends up with ARGB_8888 decoding.
 */
package com.brivoro.StrayKidsSongOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ListAndPreferenceTest {
    /**
     * Lays out a list 1700 pixels wide in a shown activity; the reference width is 1200 pixels.
     */
    private static void showList(RecyclerView list) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout root = new FrameLayout(activity);
        // Fixed layout params give the list an exact 1700×400 size, independent of the emulated
        // screen.
        root.addView(list, new FrameLayout.LayoutParams(1700, 400));
        activity.setContentView(root);
        // Idling the main looper runs the posted layout work, which is when the list gets its
        // width.
        Host.idle();
    }

    @Test
    public void theColumnCountFollowsTheListsWidth() {
        //  the comment's example: reference 1200, minimum 3, 1700 wide gives 4, once the list is laid out
        final RecyclerView list = new RecyclerView(Host.app());
        list.setLayoutManager(new ColumnGridLayoutManager(Host.app(), 3));
        showList(list);
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        //  attached to a list that has its width already
        final ColumnGridLayoutManager sized = new ColumnGridLayoutManager(Host.app(), 3);
        list.setLayoutManager(sized);
        // No further layout runs here. The span count must already be 4 as soon as the manager is
        // attached to a list that has its width.
        assertEquals(4, sized.getSpanCount());

        //  detached and attached again at the same width
        final ViewGroup root = (ViewGroup) list.getParent();
        root.removeView(list);
        // Reattaching at the same 1700 width must leave the count at 4.
        root.addView(list, new FrameLayout.LayoutParams(1700, 400));
        Host.idle();
        assertEquals(4, sized.getSpanCount());
    }

    @Test
    public void withAdaptingOffTheMinimumStays() {
        final Resources base = Host.app().getResources();
        // The Resources copy shares the app's assets, metrics and configuration. It changes only
        // R.bool.adapt_columns, which becomes false, and every other boolean still reads as in the
        // app.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return (id != R.bool.adapt_columns) && super.getBoolean(id);
            }
        };
        // The wrapper is the context both the list and the layout manager read resources from, so
        // the override reaches them.
        final Context context = new ContextWrapper(Host.app()) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        final RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new ColumnGridLayoutManager(context, 3));
        showList(list);
        // Even at 1700 pixels the count stays at the given minimum of 3.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void aDetachedListDropsItsAdapterAndViews() {
        final DetachingRecyclerView list = new DetachingRecyclerView(Host.app());
        // One column and three short text rows fit within the 400-pixel height, so all three are
        // expected to be laid out as children.
        list.setLayoutManager(new ColumnGridLayoutManager(Host.app(), 1));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        showList(list);
        assertEquals(3, list.getChildCount());

        ((ViewGroup) list.getParent()).removeView(list);
        // No idle runs between removal and the checks. Dropping the adapter and clearing the
        // children must happen synchronously on detach.
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void theCheckboxPreferencesTitleWraps() {
        final LinearLayout item = new LinearLayout(Host.app());
        final TextView title = new TextView(Host.app());
        title.setId(android.R.id.title);
        // The title starts as single-line so the test can see binding undo it.
        title.setSingleLine(true);
        item.addView(title);
        final CustomCheckboxPreference preference = new CustomCheckboxPreference(Host.app());
        preference.setTitle("A title long enough to need a second line");
        // Binding goes through a test view holder wrapping the hand-built item. The preference
        // finds the title by android.R.id.title.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertFalse(title.isSingleLine());
        assertTrue(title.getMaxLines() > 1);
    }

    @Test
    public void glideReadsTheModuleFromTheManifestAndDecodesArgb8888() throws Exception {
        // getDecodeFormat is not public, so it is reached by reflection. Glide.get builds the
        // Glide instance from the app's configuration before it is read.
        final Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(Host.app())));
    }
}
