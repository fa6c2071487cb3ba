/*
 * A GridLayoutManager that, on tablets, swaps the requested span count for the count whose column
 * width best matches the screen width divided by that request. The attached RecyclerView is held
 * weakly between attach and detach. If the view has no width yet, a one-shot layout listener
 * reruns the computation after layout. The requested count stays in spanCount, while computed
 * counts go straight to the superclass.
 */
package com.wellebex.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    public ColumnGridLayoutManager( final Context context, final int spanCount )
    {
        super( context, spanCount );
    }

    /**
     * Empty while detached, so computeColumnCount then returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>( null );


    /**
     * Picks the span count whose column width is closest to the
     * screen width divided by the default span count.
     */
    protected final int computeColumnCount( final int defaultSpanCount )
    {
        int result = defaultSpanCount;
        RecyclerView r = recyclerViewRef.get();
        if ( r == null ) return result;

        // Zero width means the view has not been laid out yet. Each such call registers another
        // listener.
        if ( r.getWidth() == 0 )
        {
            r.getViewTreeObserver().addOnGlobalLayoutListener( new ColumnLayoutListener(r) );
            return result;
        }

        final Context ctx = r.getContext();
        if ( ScreenUtils.isTablet( ctx ) )
        {
            int recyclerViewWidth = r.getWidth();
            // Example: a screen 1200 wide with a default of 3 gives a target of 400. In a view
            // 1000 wide, i=3 gives 333 (off by 67) and i=4 gives 250 (off by 150), so the loop
            // breaks and returns 3.
            final int ITEM_WIDTH = ScreenUtils.getScreenWidth( ctx ) / defaultSpanCount;
            
            int min_divergence = Integer.MAX_VALUE;
            int prev = Integer.MAX_VALUE;
            // Tries at most nine counts upward and stops at the first rise in divergence.
            for( int i = defaultSpanCount; i < defaultSpanCount + 9; ++i )
            {
                int width = recyclerViewWidth / i;
                int divergence = Math.abs( width - ITEM_WIDTH );
                if ( divergence < min_divergence )
                {
                    result = i;
                    min_divergence = divergence;
                    prev = divergence;
                }
                else if ( divergence > prev )
                    break;
                else
                    prev = divergence;
            }
        }

        return result;
    }

    @Override
    public void onAttachedToWindow( final RecyclerView view )
    {
        super.onAttachedToWindow( view );
        recyclerViewRef = new WeakReference<RecyclerView>( view );
        // Starts from the stored request rather than the current count, so repeated attaches do
        // not drift.
        super.setSpanCount( computeColumnCount( spanCount ) );
    }

    @Override
    public void onDetachedFromWindow( final RecyclerView view,
                                      final RecyclerView.Recycler recycler )
    {
        super.onDetachedFromWindow( view, recycler );
        recyclerViewRef = new WeakReference<RecyclerView>( null );
    }

    @Override
    public void setSpanCount( final int spanCount )
    {
        super.setSpanCount( spanCount );
        // Kept in a separate field as the default count that computeColumnCount starts from. The
        // computed counts go to super.setSpanCount and leave it as it is.
        this.spanCount = spanCount;
    }

    protected int spanCount;

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        public ColumnLayoutListener( final RecyclerView recyclerView )
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Before API 16 only the deprecated remove method exists. Removing the listener first
            // makes it fire once.
            if (Build.VERSION.SDK_INT < 16)
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener( this );

            // Bypasses the override so spanCount keeps the requested value.
            ColumnGridLayoutManager.super.setSpanCount( computeColumnCount( spanCount ) );
        }

        private RecyclerView recyclerView;
    }
}
