/*
 * Builds a row of tab items inside a container view and recolours them as the selection changes.
 * The Builder sets the context, the container (the second child of the view it is given), the item
 * list, the starting index and the listener. build() then inflates one weighted item layout per
 * NavItem, binds its title, icon and colour, and attaches a click handler that calls the listener
 * before selectTab. selectTab and bindItemView both need each item layout to hold an ImageView at
 * child 0 and a TextView at child 1, and both treat the icon of index 0 specially so that it keeps
 * its own colours while selected.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;

import java.util.List;

public class BottomNavigation {
    public static final String TAG = "b";

    private static final int selectedColor = Color.parseColor("#2882C9");
    private static final int unselectedColor = Color.parseColor("#6C6C6C");

    private Context context;
    private ViewGroup container;
    private List<NavItem> items;
    private OnTabSelectedListener listener;

    /**
     * Starts as unselectedColor, but build() replaces it with Color.GRAY whenever darkTheme is
     * true, before each item is bound.
     */
    private int inactiveColor = unselectedColor;
    private int activeColor = selectedColor;
    private int backgroundColor = Color.BLACK;
    /**
     * Only read in build(); no member of this class sets it, so build() always takes the dark
     * branch.
     */
    private boolean darkTheme = true;
    /**
     * -1 means no override: build() calls setTextSize only when the value differs from -1.
     */
    private float textSize = -1;
    /**
     * -1 means nothing is selected; getItemView(-1) reaches getChildAt(-1), which returns null, so
     * the first selectTab call has nothing to deselect.
     */
    private int selectedIndex = -1;

    public BottomNavigation() {

    }


    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean reselected);
    }


    /**
     * Moves the highlight from selectedIndex to i by recolouring the icon and the label; calls
     * with the current index, or with an index at or past the child count, change nothing.
     */
    public void selectTab(int i) {
        if (selectedIndex != i) {
            if (i < container.getChildCount()) {
                ViewGroup deselectedParent = getItemView(selectedIndex);
                ViewGroup selectedParent = getItemView(i);

                if (deselectedParent != null) {
                    ImageView deselectedIcon = (ImageView) deselectedParent.getChildAt(0);
                    if (deselectedIcon.getColorFilter() != null) //home doesn't have color filter
                        deselectedIcon.setColorFilter(inactiveColor);
                    TextView deselectedLabel = (TextView) deselectedParent.getChildAt(1);
                    deselectedLabel.setTextColor(inactiveColor);
                }

                if (selectedParent != null) {
                    ImageView selectedIcon = (ImageView) selectedParent.getChildAt(0);
                    if (i != 0 && selectedIcon.getColorFilter() != null) //except home
                        selectedIcon.setColorFilter(activeColor);
                    TextView selectedLabel = (TextView) selectedParent.getChildAt(1);
                    selectedLabel.setTextColor(activeColor);
                }
                selectedIndex = i;
            }
        }
    }


    /**
     * Returns null for indexes at or past the child count; negative indexes pass the check, but
     * getChildAt returns null for them.
     */
    private ViewGroup getItemView(int selectedIndex) {
        if (selectedIndex < container.getChildCount()) {
            return (ViewGroup) container.getChildAt(selectedIndex);
        }
        return null;
    }


    /**
     * Sets one item's label text and colour and, unless icon is -1, its image; the first item
     * (index 0) has its icon width capped at its layout height and gets a colour filter only while
     * drawn in the inactive colour.
     */
    private void bindItemView(ViewGroup layout, String title, int color, int icon, int index) {
        if (layout != null) {
            TextView textView = (TextView) layout.getChildAt(1);
            textView.setText(title);
            textView.setTextColor(color);

            if (icon != -1) {
                ImageView imageView = (ImageView) layout.getChildAt(0);
                imageView.setImageResource(icon);
                if (index == 0) {
                    imageView.setMaxWidth(imageView.getLayoutParams().height);
                }

                //a selected home icon keeps its own colors
                if (index != 0 || color == inactiveColor) {
                    imageView.setColorFilter(color);
                }
            }
        }
    }


    public static class NavItem {
        private String title;
        private int icon;

        public NavItem(String title, int icon) {
            this.title = title;
            this.icon = icon;
        }
    }


    /**
     * Fills a fresh BottomNavigation through chained setters; context, container, items and
     * listener must all be set before build() and before the first click.
     */
    public static class Builder {
        private BottomNavigation navigation;

        public Builder(Context context) {
            navigation = new BottomNavigation();
            setContext(context);
        }


        public Builder setContainer(ViewGroup container) {
            // Stores the second child of the given view, not the view itself; build() later casts
            // it to LinearLayout and adds the items to it.
            this.navigation.container = (ViewGroup) container.getChildAt(1);
            return this;
        }


        public Builder setContext(Context context) {
            this.navigation.context = context;
            return this;
        }

        public Builder setItems(List<NavItem> items) {
            this.navigation.items = items;
            return this;
        }


        public Builder setSelectedIndex(int index) {
            this.navigation.selectedIndex = index;
            return this;
        }


        public Builder setListener(OnTabSelectedListener listener) {
            this.navigation.listener = listener;
            return this;
        }


        /**
         * Adds one item per NavItem to the container, in list order, and returns the configured
         * navigation.
         */
        public BottomNavigation build() {
            final LinearLayout container = (LinearLayout) this.navigation.container;
            //append items

            for (final NavItem item : navigation.items) {
                LinearLayout layout = (LinearLayout) LayoutInflater.from(navigation.context)
                        .inflate(R.layout.bottom_navigation_item, container, false);

                if (navigation.darkTheme) {
                    navigation.inactiveColor = Color.GRAY;
                    navigation.container.setBackgroundResource(R.drawable.navigation_bar_dark_background);
                } else {
                    navigation.container.setBackgroundResource(R.drawable.navigation_bar_light_background);
                }

                if (navigation.textSize != -1) {
                    TextView textView = (TextView) layout.getChildAt(1);
                    textView.setTextSize(navigation.textSize);
                }

                // Each item's index is the child count before the item is added, so an empty
                // container gives the items 0, 1, 2, matching the positions selectTab uses.
                final int index = container.getChildCount();
                // For example, with selectedIndex 1 the second item is bound in activeColor and
                // every other item in inactiveColor.
                final int color = navigation.selectedIndex == index ? navigation.activeColor : navigation.inactiveColor;

                navigation.bindItemView(layout, item.title, color, item.icon, index);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Computed before selectTab runs, because selectTab overwrites
                        // selectedIndex; tapping the current tab gives reselected true and leaves
                        // the colours as they are.
                        boolean reselected = navigation.selectedIndex == index;

                        navigation.listener.onTabSelected(index, reselected);
                        navigation.selectTab(index);
                    }
                });

                LinearLayout.LayoutParams itemLayoutParams =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // With MATCH_PARENT width and weight 1 on every item, the row's width is shared
                // equally among the items.
                itemLayoutParams.weight = 1;
                container.addView(layout, itemLayoutParams);
            }

            return navigation;
        }


        /**
         * Returns the builder without touching the navigation, so the theme stays at its default.
         */
        public Builder setDarkTheme(boolean use) {
            return this;
        }
    }
}
