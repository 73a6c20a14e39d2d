/*
 * Arranges its children in a grid with a fixed column count, giving every child a square cell. The
 * number of rows is the number of children divided by the column count, rounded up. Each square's
 * side is the smaller of the column width and the row height, minus childMargin on both sides.
 * onMeasure and onLayout repeat the same size arithmetic, so each child's measured size matches
 * the bounds it is laid out in. Children use the nested LayoutParams, whose margins shrink the
 * square further from each edge.
 */
package co.telvanor.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import co.telvanor.R;

public class SquareGridLayout extends ViewGroup {

    /**
     * Must be at least 1, because rowsCount divides by it using integer division. It can be
     * overridden by the columnsCount XML attribute or by setColumnsCount.
     */
    int columnsCount = 4;
    /**
     * In pixels, applied on all four sides of every cell. It can only be changed through
     * setChildMargin.
     */
    int childMargin = 5;

    public SquareGridLayout(Context context) {
        this(context, null, 0);
    }

    public SquareGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // recycle in the finally block returns the TypedArray even if reading the attribute fails;
        // on failure the default of 4 stays.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CwcSquareGridLayout, 0, 0);

        try {
            columnsCount = a.getInt(R.styleable.CwcSquareGridLayout_columnsCount, 4);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            a.recycle();
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    protected LayoutParams createDefaultLayoutParams() {
        // These sizes are defaults only; onMeasure always forces each child to an exact square.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createLayoutParamsFromAttributes(attrs);
    }

    public LayoutParams createLayoutParamsFromAttributes(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // When this returns false, the framework passes the params through
        // generateLayoutParams(ViewGroup.LayoutParams), so the casts in onMeasure and onLayout
        // always succeed.
        return (layoutParams instanceof LayoutParams);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new LayoutParams(layoutParams);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int count = getChildCount();

        if (count > 0) {
            // Row count rounded up, e.g. 10 children in 4 columns gives (9 / 4) + 1 = 3 rows.
            int rowsCount = ((count - 1) / columnsCount) + 1;

            float itemWidth = width / (float) columnsCount;
            float itemHeight = height / (float) rowsCount;
            // Example: a 400x150 view with 3 rows gives itemWidth 133.3 and itemHeight 50, so
            // every square is 50 wide and centred in its wider cell.
            float itemSize = Math.min(itemWidth, itemHeight);

            for (int i = 0; i < count; ++i) {
                // Cells are assigned by child index, GONE children included, so a gone child
                // leaves its cell empty.
                int x = i % columnsCount;
                int y = i / columnsCount;
                View child = getChildAt(i);

                if (child.getVisibility() != GONE) {
                    LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

                    float leftMargin = layoutParams.leftMargin;
                    float rightMargin = layoutParams.rightMargin;
                    float topMargin = layoutParams.topMargin;
                    float bottomMargin = layoutParams.bottomMargin;

                    float childSize = itemSize - (childMargin * 2f);
                    // Centres the square in its cell. Example: itemWidth 100, itemSize 50 and
                    // childMargin 5 give childSize 40; for column 1, childX = 100 + 30 = 130.
                    float childX = (itemWidth * x) + ((itemWidth - childSize) / 2f);
                    float childY = (itemHeight * y) + ((itemHeight - childSize) / 2f);

                    // The child's own margins pull each edge inward, matching the reduced size
                    // measured in onMeasure.
                    child.layout(
                            (int) (childX + leftMargin),
                            (int) (childY + topMargin),
                            (int) (childX + childSize - rightMargin),
                            (int) (childY + childSize - bottomMargin)
                    );
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The grid always claims the full size offered by its parent, whatever the spec mode.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        int count = getChildCount();

        if (count > 0) {
            int rowsCount = ((count - 1) / columnsCount) + 1;

            float itemWidth = width / (float) columnsCount;
            float itemHeight = height / (float) rowsCount;
            float itemSize = Math.min(itemWidth, itemHeight);

            for (int i = 0; i < count; ++i) {
                View child = getChildAt(i);
                LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

                // Margins are subtracted here exactly as onLayout subtracts them, so a child's
                // measured width equals childSize - leftMargin - rightMargin.
                float heightModifier = layoutParams.topMargin + layoutParams.bottomMargin;
                float widthModifier = layoutParams.leftMargin + layoutParams.rightMargin;

                if (child.getVisibility() != GONE) {
                    float childSize = itemSize - (childMargin * 2f);

                    measureChild(child,
                            MeasureSpec.makeMeasureSpec((int) (childSize - widthModifier), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (childSize - heightModifier), MeasureSpec.EXACTLY));
                }
            }
        }
    }

    /**
     * Neither setter requests a new layout; the new value applies on the next measure and layout
     * pass.
     */
    public void setChildMargin(int value) {
        childMargin = value;
    }

    public void setColumnsCount(int value) {
        columnsCount = value;
    }

    public static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
