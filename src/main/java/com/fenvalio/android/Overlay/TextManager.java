/*
 * Caches text textures keyed by the string and a snapshot of its font option, under
 * RenderManager's per-frame sweep. A lookup compares the text with equals and the stored option
 * with FontOption.equals. On a miss it builds a string texture from the option's typeface, size,
 * colours and stroke, and records the texture's pixel size. The caller uses that size to place the
 * text.
 */
package com.fenvalio.android.Overlay;

import com.fenvalio.android.maps.renderoption.FontOption;
import com.fenvalio.maps.Texture.UtilTextureBase;
import com.fenvalio.maps.Texture.UtilTextureString;

/**
 * Text textures of the overlays, one per text and font option, swept once a frame
 * (see RenderManager).
 */
public class TextManager extends RenderManager.Cache<TextManager.TextTexture> {

	/** A text drawn with a font option; mWidth and mHeight are its size in pixels. */
	public static class TextTexture extends RenderManager.Entry {
		public String mText;
		public FontOption mOption;
		public int mWidth;
		public int mHeight;
	}

	public synchronized TextTexture getTexture(String text, FontOption option) {
		TextTexture found = null;
		for (TextTexture t : mList)
			if (t.mText.equals(text) && t.mOption.equals(option))
				found = t;
		TextTexture created = null;
		if (found == null) {
			created = new TextTexture();
			created.mText = text;
			// a copy: the overlay's own option may change later, and then needs a new texture
			created.mOption = new FontOption();
			created.mOption.setFontTypeface(option.getFontTypeface());
			created.mOption.setFontSize(option.getFontSize());
			created.mOption.setFillColor(option.getFillColor());
			created.mOption.setFontColor(option.getFontColor());
			created.mOption.setStrokeColor(option.getStrokeColor());
			created.mOption.setStrokeWidth(option.getStrokeWidth());
			created.mOption.setAlign(option.getAlignX(), option.getAlignY());
			created.mOption.setOffset(option.getOffsetX(), option.getOffsetY());
			created.mOption.setTextRotate(option.getTextRotate());
			// Font, fill and stroke colours are each passed as a one-element array.
			UtilTextureString texture = new UtilTextureString(option.getFontTypeface(), option.getFontSize(),
					new int[] { option.getFontColor() }, new int[] { option.getFillColor() }, Integer.MAX_VALUE, 1,
					UtilTextureBase.BoundType.BOUND_TYPE_LEFTTOP, option.getStrokeWidth(),
					new int[] { option.getStrokeColor() });
			texture.setTitle(text);
			created.mTexture = texture;
			// The size is read once at creation. MapViewRender.drawText skips a texture whose
			// width or height is 0, but the lookup has already marked it used for this frame.
			created.mWidth = texture.getWidth();
			created.mHeight = texture.getHeight();
		}
		return use(found, created);
	}
}
