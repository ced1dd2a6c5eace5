/*
 * Supplies the five intro pages of a ViewPager. Each page is an image with HTML-formatted text,
 * taken from two parallel resource arrays indexed by page position. instantiateItem inflates the
 * page, binds it, adds it to the pager itself and returns the view as the page key.
 * isViewFromObject matches that key by identity, and destroyItem removes the same view.
 */
package adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.gov.solvalia.ogcmn.R;

/**
 * @dw-help A PagerAdapter that supplies the introduction pages.
 */
public class IntroPagerAdapter extends PagerAdapter
{
    /**
     * Parallel to pageTitles: entry i of each array belongs to page i. getCount takes its length
     * from this array and bindPage indexes both, so the two arrays must keep the same length.
     */
    private final static int[] pageImages = new int[]
    {
            R.drawable.introImage1,    // page #0
            R.drawable.introImage2,  // page #1
            R.drawable.introImage3, // page #2
            R.drawable.introImage4, // page #3
            R.drawable.introImage5,    // page #4
    };

    private final static int[] pageTitles = new int[]
    {
            R.string.introText1,    // page #0
            R.string.introText2,  // page #1
            R.string.introText3, // page #2
            R.string.introText4, // page #3
            R.string.introText5,   // page #4
    };

    /**
     * Fills an inflated page view for position pos, which must be a valid index into both arrays.
     */
    private void bindPage(Context ctx, View v, int pos)
    {
        ImageView imgTitle = (ImageView) v.findViewById(R.id.pageImage);
        imgTitle.setImageResource(pageImages[pos]);

        TextView txtTitle = (TextView) v.findViewById(R.id.pageText);
        
        // From Android N the two-argument fromHtml with compact mode is used; older versions fall
        // back to the one-argument form.
        if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N))
        {
            txtTitle.setText(Html.fromHtml(ctx.getString(pageTitles[pos]), Html.FROM_HTML_MODE_COMPACT));
        }
        else
        {
            @SuppressWarnings("deprecation")
            final Spanned text = Html.fromHtml(ctx.getString(pageTitles[pos]));
            txtTitle.setText(text);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public int getCount()
    {
        return pageImages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Context ctx = container.getContext();
        View view = null;

        // A position past the last page gets a bare View that is never added to the container, so
        // nothing is shown for it.
        if (position < pageImages.length)
        {
            ViewPager pager = (ViewPager) container;

            LayoutInflater inflater = LayoutInflater.from(ctx);
            view = inflater.inflate(R.layout.introPage, null);
            // The page view's id is set to its position, so page 0 gets id 0 and page 4 gets id 4.
            view.setId(position);

            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = ViewPager.LayoutParams.MATCH_PARENT;
            params.height = ViewPager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.CENTER;

            bindPage(ctx, view, position);
            pager.addView(view, params);
        }
        else
        {
            // beyond the last page
            view = new View(ctx);
        }
        return view;
    }

    @Override
    public boolean isViewFromObject(View v, Object obj)
    {
        return v == obj;
    }
}
