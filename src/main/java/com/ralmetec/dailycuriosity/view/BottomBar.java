/*
 * Builds a row of tabs by inflating one item layout per TabItem into the second child of a root
 * view, colors them active or inactive and tracks the selected index. Each tab view must hold an
 * ImageView at child 0 and a TextView at child 1, because every method reads them by position.
 * Builder.setView and setTabItems must run before build, which dereferences both. A click notifies
 * the listener with whether the tab was already selected, then recolors the old and new tabs
 * through setSelectedTab.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;

import java.util.List;

public class BottomBar {
    public static final String TAG = "BottomBar";

    private static final int activeTabColor = Color.parseColor("#2882C9");
    private static final int inactiveTabColor = Color.parseColor("#6C6C6C");

    private Context context;
    private ViewGroup tabContainer;

    private List<TabItem> tabItems;
    private OnTabSelectedListener onTabSelectedListener;
    private int inactiveTabTextColor = inactiveTabColor;
    private int activeTabTextColor = activeTabColor;
    private int titleTextColor = Color.BLACK;
    private boolean useDarkTheme = true;
    /**
     * -1 means the layout's own text size is kept.
     */
    private float titleTextSize = -1;
    /**
     * -1 means no tab is selected, so every tab starts with the inactive color.
     */
    private int selectedTab = -1;

    public int getSelectedTab() {
        return this.selectedTab;
    }

    public void setSelectedTab(int newTabIndex) {
        if (selectedTab != newTabIndex) {
            // Going from -1 to 2, getTabView(-1) yields null because ViewGroup.getChildAt returns
            // null outside its range, so only tab 2 is recolored.
            if (newTabIndex < tabContainer.getChildCount()) {
                ViewGroup selectedBottomBar = getTabView(selectedTab);
                ViewGroup newTab = getTabView(newTabIndex);

                if (selectedBottomBar != null) {
                    ImageView icon = (ImageView) selectedBottomBar.getChildAt(0);
                    TextView tabTitle = (TextView) selectedBottomBar.getChildAt(1);

                    // Only icons that already carry a color filter are retinted, so an untinted
                    // icon stays untinted.
                    if (icon.getColorFilter() != null) {
                        icon.setColorFilter(inactiveTabTextColor);
                    }

                    tabTitle.setTextColor(inactiveTabTextColor);
                }

                if (newTab != null) {
                    ImageView icon = (ImageView) newTab.getChildAt(0);
                    TextView tabTitle = (TextView) newTab.getChildAt(1);

                    // Tab 0's icon never receives the active tint here.
                    if (newTabIndex != 0 && icon.getColorFilter() != null) {
                        icon.setColorFilter(activeTabTextColor);
                    }

                    tabTitle.setTextColor(activeTabTextColor);
                }

                selectedTab = newTabIndex;
            }
        }
    }

    public void setTabTitleAtPosition(int position, String title) {
        ViewGroup tab = getTabView(position);
        if (tab != null) {
            ((TextView) tab.getChildAt(1)).setText(title);
        }
    }

    private ViewGroup getTabView(int position) {
        // Indexes at or past the child count give null, which every caller checks before use.
        return position < tabContainer.getChildCount() ? (ViewGroup) tabContainer.getChildAt(position) : null;
    }

    private void configureTab(ViewGroup itemView, String title, int color, int iconRes, int position) {
        if (itemView != null) {
            TextView tabTitle = (TextView) itemView.getChildAt(1);
            tabTitle.setText(title);
            tabTitle.setTextColor(color);

            // -1 means the tab has no icon and the image view is left as inflated.
            if (iconRes != -1) {
                ImageView icon = (ImageView) itemView.getChildAt(0);
                icon.setImageResource(iconRes);

                if (position == 0) {
                    // Limits the first tab's icon width to its layout height.
                    icon.setMaxWidth(icon.getLayoutParams().height);
                }

                // Tab 0's icon is tinted only when it starts inactive, and other tabs are tinted
                // in either state.
                if (position != 0 || color == inactiveTabTextColor) {
                    icon.setColorFilter(color);
                }
            }
        }
    }

    public static class Builder {
        private BottomBar bottomBar;

        public Builder(Context context) {
            bottomBar = new BottomBar();
            setContext(context);
        }

        public Builder setView(ViewGroup rootView) {
            // The tab container is the root's child at index 1, not the root itself.
            bottomBar.tabContainer = (ViewGroup) rootView.getChildAt(1);
            return this;
        }

        public Builder setContext(Context context) {
            bottomBar.context = context;
            return this;
        }

        public Builder setTitleTextSize(float titleTextSize) {
            bottomBar.titleTextSize = titleTextSize;
            return this;
        }

        public Builder setInactiveTabColor(int color) {
            bottomBar.inactiveTabTextColor = color;
            return this;
        }

        public Builder setActiveTabColor(int color) {
            bottomBar.activeTabTextColor = color;
            return this;
        }

        public Builder setTabItems(List<TabItem> tabItems) {
            bottomBar.tabItems = tabItems;
            return this;
        }

        /**
         * The argument is not stored, so useDarkTheme keeps its field value.
         */
        public Builder setUseDarkTheme(boolean useDarkTheme) {
            return this;
        }

        public Builder setSelectedTab(int index) {
            bottomBar.selectedTab = index;
            return this;
        }

        public Builder setOnTabSelectedListener(@Nullable OnTabSelectedListener onTabSelectedListener) {
            bottomBar.onTabSelectedListener = onTabSelectedListener;
            return this;
        }

        public BottomBar build()  {
            LinearLayout target = (LinearLayout) bottomBar.tabContainer;
            List<TabItem> items = bottomBar.tabItems;

            for (final TabItem item : items) {
                LinearLayout itemView = (LinearLayout) LayoutInflater.from(bottomBar.context).inflate(R.layout.bottom_navigation_item, target, false);

                // Overwrites any color from setInactiveTabColor with gray. It runs before the
                // color is chosen below, so even the first tab uses gray.
                if (bottomBar.useDarkTheme) {
                    bottomBar.inactiveTabTextColor = Color.GRAY;
                    bottomBar.tabContainer.setBackgroundResource(R.drawable.navigation_bar_dark_background);
                }

                else {
                    bottomBar.tabContainer.setBackgroundResource(R.drawable.navigation_bar_light_background);
                }

                if (bottomBar.titleTextSize != -1) {
                    ((TextView) itemView.getChildAt(1)).setTextSize(bottomBar.titleTextSize);
                }

                // The child count before adding is this tab's index, assuming the container starts
                // empty: the third item gets 2. It is captured by the click handler.
                final int tabIndex = target.getChildCount();
                // With setSelectedTab(1) on the builder, only the second tab gets the active
                // color.
                int color = bottomBar.selectedTab == tabIndex ? bottomBar.activeTabTextColor : bottomBar.inactiveTabTextColor;
                bottomBar.configureTab(itemView, item.title, color, item.iconResId, tabIndex);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Notify the listener and set the active tab
                        boolean wasAlreadySelected = (bottomBar.selectedTab == tabIndex);
                        if (bottomBar.onTabSelectedListener != null) {
                            bottomBar.onTabSelectedListener.onTabSelected(tabIndex, wasAlreadySelected);
                        }
                        bottomBar.setSelectedTab(tabIndex);
                    }
                });

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Equal weights split the row's width evenly among the tabs.
                layoutParams.weight = 1;

                target.addView(itemView, layoutParams);
            }

            return bottomBar;
        }
    }

    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasAlreadySelected);
    }

    public static class TabItem {
        private String title;
        private int iconResId;

        /**
         * Pass -1 as iconResId for a tab without an icon.
         */
        public TabItem (String title, int iconResId) {
            this.title = title;
            this.iconResId = iconResId;
        }
    }
}
