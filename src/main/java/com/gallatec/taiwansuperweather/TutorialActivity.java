/*
 * Shows a swipeable set of tutorial images and, when the user taps the skip/start button, records
 * that the tutorial was seen and opens the next screen. A FragmentPagerAdapter creates one
 * fragment per image resource; each fragment draws its bitmap from a static LruCache that is
 * filled on first use and emptied when the activity is destroyed. The button label and the
 * furthest page reached follow the pager's page-selected events. The next screen is chosen from
 * the launch intent's extras, which are passed on unchanged.
 */
package com.gallatec.taiwansuperweather;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gallatec.taiwansuperweather.app.BaseActivity;
import com.gallatec.taiwansuperweather.app.FullscreenActivity;
import com.gallatec.taiwansuperweather.widget.RobotoTextView;

import java.util.Locale;

public class TutorialActivity extends FullscreenActivity {
    /**
     * Page order is the array order, and the page count comes from its length, so pages are added
     * or reordered here alone.
     */
    private static final int[] tutorialImages = new int[]{
            R.drawable.img_tutorial8,
            R.drawable.img_tutorial9,
            R.drawable.img_tutorial0,
            R.drawable.img_tutorial1,
            R.drawable.img_tutorial2,
            R.drawable.img_tutorial3,
            R.drawable.img_tutorial4,
            R.drawable.img_tutorial5
    };
    /**
     * Static, so it is shared by every fragment and outlives a single activity instance; it stays
     * null until the first page view is created.
     */
    private static LruCache<Integer, Bitmap> imageCache;
    /**
     * Highest page position selected so far; it stays -1 until a page is selected, so skipping at
     * once logs last_page:0.
     */
    private int lastPage = -1;
    private PagerAdapter pagerAdapter;
    private androidx.viewpager.widget.ViewPager pager;
    private RobotoTextView skipButton;

    private class TutorialPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only the drawable id is passed, through arguments, so the fragment can be re-created
            // by the FragmentManager without this adapter.
            Fragment fragment = new TutorialPageFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("image", tutorialImages[position]);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return tutorialImages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page has the same title, so screen names differ only by their position prefix.
            return "教學";
        }
    }

    public static class TutorialPageFragment extends androidx.fragment.app.Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int imageRes = getArguments().getInt("image");
            // After onDestroy has evicted everything, the cache is still non-null, so this does
            // not reload; lookups then miss and the fragment falls back to setImageResource.
            if (imageCache == null) {
                TutorialActivity.initCache(getActivity());
            }
            View view = inflater.inflate(R.layout.fragment_tutorial, null);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            // A cache miss, for example an image that was not decoded because memory ran out,
            // loads the drawable directly instead.
            Bitmap bitmap = imageCache.get(imageRes);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            } else {
                image.setImageResource(imageRes);
            }
            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        this.pager = (ViewPager) findViewById(R.id.pager);
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Math.max keeps the furthest page reached, so swiping back does not lower it;
                // selecting position 3 and returning to 1 leaves 3, logged as last_page:4.
                lastPage = Math.max(lastPage, position);
                // Only the final page, position 7 with eight images, switches the label to start.
                if (position == pagerAdapter.getCount() - 1) {
                    skipButton.setText(getResources().getText(R.string.btn_start));
                } else {
                    skipButton.setText(getResources().getText(R.string.btn_skip));
                }
            }
        });
        this.skipButton = (RobotoTextView) findViewById(R.id.skip);
        this.skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                logEvent("tutorial", "last_page:" + String.valueOf(TutorialActivity.this.lastPage + 1));
                // commit writes at once, so SplashActivity reads version 1 on the next launch and
                // opens MainActivity instead of the tutorial.
                PreferenceManager.getDefaultSharedPreferences(TutorialActivity.this).edit().putInt("key_tutorial_version", 1).commit();
                Intent intent = TutorialActivity.this.getIntent();
                // Same routing as SplashActivity minus the config and tutorial checks: serial and
                // date open the alert screen, otherwise articleId opens the article, otherwise the
                // main screen.
                Class<?> cls = (intent.hasExtra("serial") && intent.hasExtra("date")) ? AlertFromNotifyActivity.class : intent.hasExtra("articleId") ? ArticleActivity.class : MainActivity.class;
                Intent launchIntent = new Intent(TutorialActivity.this, cls);
                Bundle bundle = intent.getExtras();
                if (bundle != null && !bundle.isEmpty()) {
                    launchIntent.putExtras(bundle);
                }
                TutorialActivity.this.startActivity(launchIntent);
                TutorialActivity.this.finish();
            }
        });
        // Turns off the overscroll edge effect at the first and last pages.
        this.pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (imageCache != null) {
            // Frees the decoded bitmaps but keeps the cache object.
            imageCache.evictAll();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is created once per activity and reused on later resumes.
        if (this.pagerAdapter == null) {
            this.pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        }
        // The pager has no adapter yet only on the first resume, so the listener is added once.
        if (this.pager.getAdapter() == null) this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Screen names look like "2:" followed by the page title, with the position
                // zero-based.
                TutorialActivity.this.setScreenName(String.format(Locale.TAIWAN, "%d:%s", position, TutorialActivity.this.pagerAdapter.getPageTitle(position)));
            }
        });
        // setAdapter runs on every resume; it is what makes getAdapter non-null for the check
        // above.
        this.pager.setAdapter(this.pagerAdapter);
    }

    // Preloads all tutorial images into a shared cache sized to the available heap
    private static void initCache(Context context) {
        if (imageCache == null) {
            // The byte budget is the maximum heap minus 10485760 bytes (10 MiB), measured by each
            // bitmap's byte count; a 256 MiB heap allows about 246 MiB of images.
            imageCache = new LruCache<Integer, Bitmap>((int) (Runtime.getRuntime().maxMemory() - 10485760)) {
                @Override
                protected int sizeOf(Integer integer, Bitmap image) {
                    return image.getByteCount();
                }
            };
            try {
                for (int imageRes : tutorialImages) {
                    if (imageCache.get(imageRes) == null) {
                        imageCache.put(imageRes, BitmapFactory.decodeResource(context.getResources(), imageRes));
                    }
                }
            } catch (OutOfMemoryError e) {
                BaseActivity.logException(context, "TutorialActivity.initCache", e, false);
            }
        }
    }
}
