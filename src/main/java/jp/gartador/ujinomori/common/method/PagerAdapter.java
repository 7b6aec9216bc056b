package jp.gartador.ujinomori.common.method;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Page adapter with ViewGroup overloads that forward to View overloads. Subclasses must override
 * one of the two instantiateItem and destroyItem variants, or the View version throws.
 */
public abstract class PagerAdapter {
    private DataSetObservable mObservable = new DataSetObservable();
    /**
     * Return the number of views available.
     */
    public abstract int getCount();

    /**
     * Create the page for the given position.  The adapter is responsible
     * for adding the view to the container given here, although it only
     * must ensure this is done by the time it returns from
     * {@link #finishUpdate(android.view.ViewGroup)}.
     */
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast lets a subclass that overrides only the View version still receive this call.
        return instantiateItem((View) container, position);
    }
    public Object instantiateItem(View container, int position) {
        // This throws only if neither instantiateItem overload is overridden.
        throw new UnsupportedOperationException(
                "Required method instantiateItem was not overridden");
    }
    /**
     * Remove a page for the given position.  The adapter is responsible
     * for removing the view from its container, although it only must ensure
     * this is done by the time it returns from {@link #finishUpdate(android.view.ViewGroup)}.
     */
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Forwards to the View overload, which throws unless a subclass overrides one of the two.
        destroyItem((View) container, position, object);
    }
    /**
     * Called before the shown pages are updated.  By default it delegates to
     * {@link #startUpdate(android.view.View)}.
     *
     * @param container The containing view which is displaying this adapter's
     * page views.
     */
    @SuppressWarnings("unused")
    public void startUpdate(ViewGroup container) {
        startUpdate((View) container);
    }
    /**
     * This default does nothing, so overriding it is optional.
     */
    public void startUpdate(View container) {}


    public void destroyItem(View container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }
    /**
     * Called to inform the adapter that all pages have been instantiated and
     * added, or removed, as requested through {@link #instantiateItem} or {@link #destroyItem(android.view.ViewGroup, int, Object)}.
     */
    @SuppressWarnings("unused")
    public void finishUpdate(ViewGroup container) {
        finishUpdate((View) container);
    }

    /**
     * This default does nothing, so overriding it is optional.
     */
    public void finishUpdate(View container) {}
    /**
     * Check whether a page View is associated with an object key which was
     * previously returned by {@link #instantiateItem view}. Return true if it is, or false otherwise.
     */
    public abstract boolean isViewFromObject(View view, Object o);

    /**
     * Save any instance state associated with this adapter and its pages
     */
    public Parcelable saveState() {
        // Returns null by default, meaning there is no state to save.
        return null;
    }

    /**
     * Restore any instance state associated with this adapter and its pages
     */
    @SuppressWarnings("unused")
    public void restoreState(Parcelable state, ClassLoader loader) {}

    /**
     * Called to tell the adapter which item is the primary one shown.
     * By default it delegates to {@link #setPrimaryItem(android.view.View, int, Object)}.
     */
    @SuppressWarnings("unused")
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        setPrimaryItem((View) container, position, object);
    }

    public void setPrimaryItem(View container, int position, Object object) {

    }
    /**
     * @return the proper width for each page according to the parameter position, the parameter can indicate position
     */
    public float getPageWidth(int position) {
        // Each page takes the full width by default; for example, 0.5 would let two pages share
        // the width.
        return 1.f;
    }
    /**
     * @return the position of the item when dataset changed; -1 by default.
     */
    public int getItemPosition(Object object) {
        // Returns -1 by default for every object.
        return -1;
    }
    /**
     * Package-private, so only classes in this package can observe data set changes.
     */
    void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }
    @SuppressWarnings("unused")
    void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }
}
