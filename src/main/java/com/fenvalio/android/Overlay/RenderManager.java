/*
 * Holds two static caches shared by every overlay and map: one for text textures and one for
 * drawable textures. Each cache scans a plain list. A lookup finds or creates an entry and marks
 * it used, beginDraw clears all marks, and endDraw releases and drops every unmarked entry. A
 * texture not requested during a frame is therefore released and rebuilt when it is next needed,
 * so beginDraw, the draws and endDraw must run in that order. All cache methods lock the cache
 * object.
 */
package com.fenvalio.android.Overlay;

import android.graphics.drawable.Drawable;

import com.fenvalio.maps.Texture.UtilTextureBase;
import com.fenvalio.maps.Texture.UtilTextureDrawable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The texture caches the overlays draw through, on the GL thread. Each is swept once a frame:
 * between beginDraw and endDraw the textures drawn are marked, and endDraw releases the rest.
 */
public class RenderManager {
	public static final TextManager mTextManager = new TextManager();
	public static final DrawableManager mDrawableManager = new DrawableManager();

	/** One cached texture; mUsed marks it drawn in the current frame. */
	public static class Entry {
		public UtilTextureBase mTexture;
		Object mKey;
		boolean mUsed;
	}

	public static class Cache<E extends Entry> {
		/**
		 * A linear list, so each lookup costs time in proportion to the number of cached entries.
		 */
		protected final ArrayList<E> mList = new ArrayList<E>();

		public synchronized void beginDraw() {
			for (E e : mList)
				e.mUsed = false;
		}

		public synchronized void endDraw() {
			Iterator<E> iter = mList.iterator();
			while (iter.hasNext()) {
				E e = iter.next();
				if (!e.mUsed) {
					// Released before it is removed from the list. If endDraw runs without a
					// beginDraw first, the old marks stay set and nothing is released.
					e.mTexture.Release();
					iter.remove();
				}
			}
		}

		/** Marks and returns the entry, or adds the new one when none is found. */
		protected synchronized E use(E found, E created) {
			// created is null whenever found is non-null, so only a new entry is ever added.
			E e = found != null ? found : created;
			if (found == null)
				mList.add(created);
			e.mUsed = true;
			return e;
		}
	}

	/** Textures of drawables (markers), one per Drawable object. */
	public static class DrawableManager extends Cache<Entry> {
		public synchronized UtilTextureDrawable getTexture(Drawable drawable) {
			Entry found = null;
			for (Entry e : mList)
				if (e.mKey == drawable)
					found = e;
			Entry created = null;
			if (found == null) {
				created = new Entry();
				created.mKey = drawable;
				created.mTexture = new UtilTextureDrawable(null, drawable, UtilTextureBase.BoundType.BOUND_TYPE_LEFTTOP);
			}
			// The cast holds because this cache only ever creates UtilTextureDrawable textures.
			return (UtilTextureDrawable) use(found, created).mTexture;
		}
	}
}
