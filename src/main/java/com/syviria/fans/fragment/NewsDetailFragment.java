/*
 * Shows one news item passed in the fragment arguments under "EXTRA_NEWS" and marks it as read.
 * initComponents looks up the title, description and share views and wires the share click.
 * restoreComponentValues then fills those views, builds a swipeable pager of the item's pictures
 * plus an optional video thumbnail, and records the read mark. A logged-in user's read mark goes
 * to the server through sendNewsReadRequest; otherwise it goes to the local database, where the
 * news list reads it back. initComponents must run before restoreComponentValues, because the
 * latter writes into the text views the former looks up.
 */
package com.syviria.fans.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.NewsReadRequest;
import com.syviria.fans.api.NewsReadResponse;
import com.syviria.fans.api.NewsResponse;
import com.syviria.fans.cache.ImageCacheManager;
import com.syviria.fans.interfacz.ShareListener;
import com.syviria.fans.sqlite.DatabaseHelper;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.UserUtil;
import com.syviria.fans.view.ViewPagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsDetailFragment extends ReloadableFragment {

	private static final String TAG = NewsDetailFragment.class.getSimpleName();
	
	/**
	 * Set from the arguments in restoreComponentValues; the share click handler reads it, so a
	 * share tap before that point dereferences null.
	 */
	private NewsResponse.NewsResponseData.News news;
	/**
	 * Shared loader taken from ImageCacheManager in onCreate; every NetworkImageView in the pager,
	 * including the video thumbnail, loads through it.
	 */
	protected ImageLoader imageLoader;

    private ViewPager pager;
    private CirclePageIndicator indicator;
    private TextView txtTitle;
    private TextView txtDescription;
    private LinearLayout llShare;
    
    @Override
    protected int getGAScreenId() {
        return R.string.ga_screen_news;
    }    

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	LogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        imageLoader = ImageCacheManager.getInstance().getImageLoader();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.activity_news_detail, null);
		return view;
	}

	@Override
	public void saveComponentValues(Bundle outState) {
		
	}

	@Override
	public void restoreComponentValues(Bundle savedInstanceState) 
	{
		// The arguments must hold a parcelable news item under this key; if it is missing, news
		// stays null and the next line throws.
		news = getArguments().getParcelable("EXTRA_NEWS");
		
		txtTitle.setText(news.getTitle());
		txtDescription.setText(news.getDescription());
		
		pager = (ViewPager) findViewById(R.id.news_detail_instruction_pager);
		indicator = (CirclePageIndicator) findViewById(R.id.news_detail_instruction_indicator);
    	
		LayoutInflater inflater = LayoutInflater.from(getActivity());
        List<View> viewList = new ArrayList<View>();
        	
        // One page per picture URL, in list order, each a freshly inflated image view loading
        // through the shared imageLoader.
        for (String picture : news.getPictureList())
        {
        	NetworkImageView imgView = (NetworkImageView) inflater.inflate(R.layout.view_news_detail_image, null);
        	imgView.setImageUrl(picture, imageLoader);
            viewList.add(imgView);
        }
        
        // A video URL that passes FormUtil.validateRequired adds one more page after the pictures:
        // a cover that opens the URL in whatever app handles ACTION_VIEW.
        if (FormUtil.validateRequired(news.getVideoUrl())) {
        	View videoLayout = inflater.inflate(R.layout.view_news_detail_website, null);
        	NetworkImageView instrYoutube = (NetworkImageView) videoLayout.findViewById(R.id.news_detail_website);
        	
        	// Matches youtu.be or youtube.com links and captures the 11-character video id as the
        	// only group, case-insensitively; a match followed directly by an anchor's closing
        	// markup is rejected.
        	Pattern compiledPattern = Pattern.compile("https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*", Pattern.CASE_INSENSITIVE);
        	Matcher matcher = compiledPattern.matcher(news.getVideoUrl());

        	if(matcher.find()){
        	    // groupCount is 1 here, so this reads the captured video id.
        	    String YouTubeID = matcher.group(matcher.groupCount());
        	    instrYoutube.setImageUrl("http://img.youtube.com/vi/" + YouTubeID + "/0.jpg", imageLoader);
        	}
        	
        	RelativeLayout instrRL = (RelativeLayout) videoLayout.findViewById(R.id.news_detail_website_cover);
        	instrRL.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				Intent getWebPage = new Intent(Intent.ACTION_VIEW, Uri.parse(news.getVideoUrl()));
    				startActivity(getWebPage);
    			}
        	});
        	
            viewList.add(videoLayout);
        }
        
    	// With neither pictures nor video, the pager and its dot indicator are hidden rather than
    	// shown empty.
    	if (viewList.size() > 0) {
	        pager.setAdapter(new ViewPagerAdapter(viewList));
	        indicator.setViewPager(pager);
    	} else {
    		pager.setVisibility(View.GONE);
    		indicator.setVisibility(View.GONE);
    	}
    	
    	// Logged-in users report the read to the server; otherwise the news code is stored
    	// locally, and NewsListFragment checks it with isCouponFav to set the item's read flag.
    	if (UserUtil.getInstance(getActivity()).isLogin()) {
    		sendNewsReadRequest(news);
    	} else {
    		DatabaseHelper dh = new DatabaseHelper(getActivity());
    		dh.insertCouponFav(news.getCode());
    		dh.close();
    	}
	}

	@Override
	public void restoreApiData() {
		
	}

	@Override
	public void cancelApi() {
		// Cancels every queued request tagged with NewsReadRequest.TAG.
		FansApplication.getInstance().getRequestQueue().cancelAll(NewsReadRequest.TAG);
	}

	@Override
	public void initComponents() {
		setTitle(R.string.title_news);
		
		txtTitle = (TextView)findViewById(R.id.news_detail_title);
		txtDescription = (TextView)findViewById(R.id.news_detail_description);
		llShare = (LinearLayout)findViewById(R.id.news_detail_share);
		
		llShare.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Sharing happens only when the hosting activity implements ShareListener, and the
				// shared image is the item's first picture.
				Activity activity = getActivity();
        		if (activity != null && activity instanceof ShareListener)
        		{
        			gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_goto_news_share, news.getTitle(), null);

        			ShareListener.ShareItem item = new ShareListener.ShareItem(false, news.getTitle());
        			item.setTitle(news.getTitle());
        			item.setDescription(news.getDescription());
        			item.setPictureUrl(news.getPicture1());
        			item.setShareUrl(news.getShareUrl());
        			((ShareListener)activity).onShare(item);
        		}
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	

	/**
	 * Reports the item as read using the stored member id and access token; the success listener
	 * ignores the response, and null is passed as the error listener.
	 */
	public void sendNewsReadRequest(NewsResponse.NewsResponseData.News news) {
		final Activity activity = getActivity();
		UserUtil userUtil = UserUtil.getInstance(activity);
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		ApiHelper api = new ApiHelper(activity);
		
		api.setNewsRead(
				loginInfo.getMemberId(), loginInfo.getAccessToken(),
				news.getCode(), new Response.Listener<NewsReadResponse>() 
				{
					@Override
					public void onResponse(NewsReadResponse response) {
						
					}
		}, null);
	}
}
