/*
 * Builds map cluster icons: each cluster gets the store icon with an orange badge showing its
 * marker count at the icon's top-right corner, anchored at the icon's center. Drawn icons are
 * cached by marker count, so a count is rendered again only after it drops out of the cache.
 */
package com.syviria.fans.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.util.LruCache;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.syviria.fans.R;

import java.util.List;

public class StoreClusterOptionsProvider implements ClusterOptionsProvider {

	/**
	 * Keyed by marker count and limited to 128 entries.
	 */
	private LruCache<Integer, BitmapDescriptor> cache;
	private Paint paint;
	private ClusterOptions clusterOptions;
	private Bitmap baseBitmap;
	private int orange;

	public StoreClusterOptionsProvider(Resources resources) {
		this.cache = new LruCache<>(128);
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);        
		this.clusterOptions = new ClusterOptions().anchor(0.5f, 0.5f);
		this.baseBitmap = BitmapFactory.decodeResource(resources,R.drawable.storelocator_icon_711_s);
		this.paint.setTextAlign(Paint.Align.LEFT);
		this.paint.setTextSize(resources.getDimension(R.dimen.map_cluster_text_size));
		this.orange = resources.getColor(R.color.color_orange);
	}

	@Override
	public ClusterOptions getClusterOptions(List<Marker> markerList) {
		int markersCount = markerList.size();
		BitmapDescriptor icon = cache.get(markersCount);
		if (icon != null) {
			return clusterOptions.icon(icon);
		}
		String text = String.valueOf(markersCount);
		// Badge radius is a third of the icon width; for example, a 60 px icon gives a radius of
		// 20.
		float circleRadius = baseBitmap.getWidth()/3f;
		// A 50 px margin on every side leaves room for the badge to extend past the icon's top and
		// right edges without being clipped.
		float padding = 50f;
		Bitmap bitmap = Bitmap.createBitmap((int)(baseBitmap.getWidth()+padding+padding),
				(int)(baseBitmap.getHeight() + padding + padding), Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(bitmap);
		c.drawBitmap(baseBitmap, padding, padding, paint);

		float textWidth = paint.measureText(text);
		float textHeight = Math.abs(paint.ascent())+Math.abs(paint.descent());
		// Counts up to 9 get a circle; counts of 10 or more get a pill that widens with the text.
		if(markersCount <= 9){
			// single digit: round badge at the top right corner
			paint.setColor(orange);
			// The circle's center sits on the icon's top edge, since y equals the top margin.
			c.drawCircle(baseBitmap.getWidth() + padding-textWidth/2, padding, circleRadius, paint);
			paint.setColor(Color.WHITE);
			c.drawText(text, baseBitmap.getWidth() + padding-textWidth ,padding+circleRadius/2, paint);
		}else{
			// several digits: pill-shaped badge from a rectangle and two half circles
			paint.setColor(orange);
			RectF r = new RectF();
			r.top = padding-circleRadius;
			r.left = baseBitmap.getWidth() + padding-textWidth/2+5;
			// The rectangle is 10 px narrower than the text, and the two half circles add one
			// radius at each end.
			r.right = r.left+textWidth-10f;
			r.bottom = r.top+(circleRadius * 2);
			c.drawRect(r, paint);

			RectF r2 = new RectF();
			r2.top = r.top;
			r2.left = r.left - circleRadius;
			r2.right = r2.left+(circleRadius * 2);
			r2.bottom = r2.top+(circleRadius * 2);
			// A start angle of 90 and a sweep of 180 fill the left half circle; the later arc uses
			// -90 to fill the right half.
			c.drawArc(r2, 90, 180, true, paint);

			RectF r3 = new RectF();
			r3.top = r.top;
			r3.left = r.right - circleRadius;
			r3.right = r3.left+(circleRadius * 2);
			r3.bottom = r3.top+(circleRadius * 2);
			c.drawArc(r3, -90, 180, true, paint);

			paint.setColor(Color.WHITE);
			c.drawText(text,baseBitmap.getWidth() + padding-textWidth/2 ,padding+circleRadius/2,paint);
		}

		icon = BitmapDescriptorFactory.fromBitmap(bitmap);
		cache.put(markersCount, icon);
		return clusterOptions.icon(icon);
	}
}
