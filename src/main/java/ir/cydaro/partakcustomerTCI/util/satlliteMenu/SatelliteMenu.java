/*
 * Every button, the main one and each item alike, is a 52 dp circle built in code and pinned to
 * the bottom left corner; items reach their places on the arc only through translation. The open
 * flag is the only state: the main button toggles it, an item tap clears it, and setOpen applies
 * it to every item view.
 */
package ir.cydaro.partakcustomerTCI.util.satlliteMenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A round main button in the icon font, in the bottom left corner. A tap on it opens its items on a
 * quarter circle around it, or closes them, and reaches the listener set with setOnClickListener.
 * A tap on an item tells the SateliteClickedListener that item's id and closes the menu.
 */
public class SatelliteMenu extends FrameLayout {

    public interface SateliteClickedListener {
        void eventOccured(int id);
    }

    private final Typeface iconFace;
    private final TextView mainButton;
    private final List<TextView> itemViews = new ArrayList<TextView>();
    private OnClickListener clickListener;
    private SateliteClickedListener itemClickedListener;
    private boolean open;

    public SatelliteMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconFace = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        // Added first, so it is child 0 and item i is child i + 1; DashboardActivityTest taps the
        // buttons by these indexes.
        mainButton = addButton(Color.parseColor("#d9534f"));
        mainButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setOpen(!open);
                if (clickListener != null) {
                    clickListener.onClick(SatelliteMenu.this);
                }
            }
        });
    }

    public void setMainImage(int stringRes) {
        mainButton.setText(stringRes);
    }

    public void addItems(List<SatelliteMenuItem> items) {
        // 115 dp converted to pixels, so the spread looks the same across densities.
        float radius = 115 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < items.size(); i++) {
            final SatelliteMenuItem item = items.get(i);
            TextView itemView = addButton(Color.parseColor("#337ab7"));
            itemView.setText(item.stringRes);
            // Spaces the items evenly from 0 degrees (to the right) to 90 (straight up), so three
            // items get 0, 45 and 90. Math.max keeps a single item at 0 instead of dividing by
            // zero.
            double angle = Math.PI / 2 * i / Math.max(1, items.size() - 1);
            itemView.setTranslationX((float) (radius * Math.cos(angle)));
            // Negated because screen y grows downward, so a positive sine moves the item up.
            itemView.setTranslationY((float) (-radius * Math.sin(angle)));
            itemView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    setOpen(false);
                    if (itemClickedListener != null) {
                        itemClickedListener.eventOccured(item.id);
                    }
                }
            });
            itemViews.add(itemView);
        }
        // Applies the current flag to the new views; open starts false, so items added to a fresh
        // menu are hidden.
        setOpen(open);
    }

    public void setOnItemClickedListener(SateliteClickedListener listener) {
        itemClickedListener = listener;
    }

    /**
     * The listener hears taps on the main button, not on the whole area the items open into.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Stores the listener without calling super, so the layout itself gets no click handler.
        clickListener = listener;
    }

    private void setOpen(boolean open) {
        this.open = open;
        for (TextView itemView : itemViews) {
            itemView.setVisibility(open ? VISIBLE : GONE);
        }
    }

    private TextView addButton(int color) {
        // 52 dp truncated to whole pixels; at density 2 that is 104.
        int size = (int) (52 * getResources().getDisplayMetrics().density);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        TextView button = new TextView(getContext());
        button.setBackground(circle);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(iconFace);
        button.setTextColor(Color.WHITE);
        button.setTextSize(22);
        addView(button, new LayoutParams(size, size, Gravity.BOTTOM | Gravity.LEFT));
        return button;
    }
}
